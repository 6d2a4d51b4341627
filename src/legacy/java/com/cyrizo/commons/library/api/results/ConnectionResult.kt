package com.cyrizo.commons.library.api.results

import android.os.Handler

import com.cyrizo.commons.library.api.results.callbacks.ConnectionResultCallback
import com.cyrizo.commons.library.exceptions.CyrizoException
import com.cyrizo.commons.library.http.RequestStatus
import com.cyrizo.commons.library.models.internal.Result

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * [ConnectionResult] has utility functions to return additional information
 * together with connection status callbacks.
 *
 * @property callback Connection result callback.
 * @property handler If not null, the execution of the provided callback methods passed in will be made on the handler thread.
 * @property service Executor service to handle callbacks.
 */
open class ConnectionResult(val callback: ConnectionResultCallback? = null, val handler: Handler? = null, service: ExecutorService = Executors.newSingleThreadExecutor()) : CyrizoResult(service) {

    /**
     * Set [CyrizoException] to the caller.
     *
     * @param e [CyrizoException] to set
     * @return true if it was successful
     */
    internal fun setFailed(e: CyrizoException): Boolean {
        // The callback fires only when failed() returns true; otherwise nothing is delivered and
        // false is returned.
        if (failed()) {
            callback?.let {
                // Handler.post returns a non-null Boolean, so the direct call after ?: runs only
                // when handler is null, on the calling thread. A post the handler rejects delivers
                // nothing.
                handler?.post {
                    it.onException(e)
                } ?: it.onException(e)
            }
            return true
        }
        return false
    }

    /**
     * Set that a connection has been established.
     *
     * @return true if it was successful
     */
    internal fun setConnected(): Boolean {
        if (success()) {
            callback?.let {
                handler?.post {
                    it.onConnected()
                } ?: it.onConnected()
            }
            return true
        }
        return false
    }

    /**
     * Set that connection cannot be established.
     *
     * @return true if it was successful
     */
    internal fun setNotConnected(): Boolean {
        // This is gated by success(), the same check as setConnected, not by failed().
        if (success()) {
            callback?.let {
                handler?.post {
                    it.notConnected()
                } ?: it.notConnected()
            }
            return true
        }
        return false
    }

    /**
     * Set the result from the [Result] object. This function is more of an **internal** function.
     *
     * @param result [Result] object containing status and exception (if any).
     */
    fun setResult(result: Result<*>) {
        // Any status other than COMPLETED or NOT_CONNECTED goes to setFailed with
        // result.exception. The Boolean returned by each setter is ignored.
        when {
            result.status == RequestStatus.COMPLETED -> { setConnected() }
            result.status == RequestStatus.NOT_CONNECTED -> { setNotConnected() }
            else -> { setFailed(result.exception) }
        }
    }
}
