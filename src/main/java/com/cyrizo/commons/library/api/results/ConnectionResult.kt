package com.cyrizo.commons.library.api.results

import android.os.Handler
import com.cyrizo.commons.library.api.results.callbacks.ConnectionResultCallback
import com.cyrizo.commons.library.exceptions.CyrizoException
import com.cyrizo.commons.library.http.RequestStatus
import com.cyrizo.commons.library.models.internal.Result
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * This CyrizoResult is used to provide callbacks to the client when making Cyrizo API calls that
 * return a connection.
 *
 * Usage:
 * ```
 * val callback = object : ConnectionResultCallback {
 *      override fun onConnected() {
 *          // Yes!! She's online!
 *      }
 *
 *      override fun notConnected() {
 *          // Not online!!! :(
 *      }
 *
 *      override fun onException(e: CyrizoException) {
 *          // What?
 *      }
 *
 *      override fun onTimeout() {
 *          // So sorry
 *      }
 * }
 *
 * Cyrizo.Connections.asyncIsConnected(null, callback)
 * ```
 */
open class ConnectionResult(
        val callback: ConnectionResultCallback? = null,
        val handler: Handler? = null,
        service: ExecutorService = Executors.newSingleThreadExecutor()
) : CyrizoResult(service) {

    override fun onTimedOut() = notifyTimedOut(callback, handler)

    /**
     *
     * @param e [CyrizoException]
     * @return Boolean
     */
    internal fun setFailed(e: CyrizoException): Boolean {
        // No callback is made after a cancel or timeout, because failed() then returns false.
        return if (failed()) {
            callback?.let {
                if(handler != null) {
                    handler.post {
                        it.onException(e)
                    }
                } else {
                    it.onException(e)
                }
            }
            true
        } else
            false
    }

    /**
     * Marks the result as connected and notifies the callback
     *
     * @return Boolean
     */
    internal fun setConnected(): Boolean {
        return if (success()) {
            callback?.let {
                if(handler != null) {
                    handler.post {
                        it.onConnected()
                    }
                } else {
                    it.onConnected()
                }
            }
            true
        } else
            false
    }

    /**
     * Marks the result as not connected and notifies the callback
     *
     * @return Boolean
     */
    internal fun setNotConnected(): Boolean {
        // Not being connected still counts as a completed query, so the status becomes SUCCESS. A
        // cancel or timeout still suppresses the callback.
        return if (success()) {
            callback?.let {
                if(handler != null) {
                    handler.post {
                        it.notConnected()
                    }
                } else {
                    it.notConnected()
                }
            }
            true
        } else
            false
    }

    /**
     * COMPLETED maps to onConnected, NOT_CONNECTED to notConnected, and any other status to
     * onException.
     */
    fun setResult(result: Result<*>) {
        if (result.status == RequestStatus.COMPLETED) {
            setConnected()
        } else if (result.status == RequestStatus.NOT_CONNECTED) {
            setNotConnected()
        } else {
            setFailed(result.exception)
        }
    }
}
