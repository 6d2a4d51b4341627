package com.cyrizo.commons.library.api.results

import android.os.Handler
import com.cyrizo.commons.library.api.results.callbacks.BasicResultCallback
import com.cyrizo.commons.library.exceptions.CyrizoException
import com.cyrizo.commons.library.http.RequestStatus
import com.cyrizo.commons.library.models.internal.Result
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * This CyrizoResult is used to provide callbacks to the client when making Cyrizo API calls that
 * return no content.
 *
 * Usage:
 * ```
 * Cyrizo.Interactions.asyncTrackEvent(null, object : BasicResultCallback {
 *     override fun onSuccess() {
 *          // Woo hoo
 *     }
 *
 *     override fun onException(e: CyrizoException) {
 *          // Awww
 *     }
 *
 *     override fun onTimeout() {
 *          // Ohh ohh
 *     }
 * }
 * ```
 */
class BasicResult(
        val callback: BasicResultCallback? = null,
        val handler: Handler? = null,
        service: ExecutorService = Executors.newSingleThreadExecutor()
) : CyrizoResult(service) {

    override fun onTimedOut() = notifyTimedOut(callback, handler)

    /**
     *
     * @param e [CyrizoException]
     * @return Boolean
     */
    fun setFailed(e: CyrizoException): Boolean {
        // failed() returns false once the result is cancelled or timed out. In that case the
        // callback is skipped and false is returned.
        return if (failed()) {
            callback?.let {
                // With a handler, the callback runs on the handler's thread. Without one, it runs
                // on the calling thread.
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
     *
     * @return Boolean
     */
    fun setSuccess(): Boolean {
        // A cancelled or timed-out result gets no onSuccess and returns false.
        return if (success()) {
            callback?.let {
                if(handler != null) {
                    handler.post {
                        it.onSuccess()
                    }
                } else {
                    it.onSuccess()
                }
            }
            true
        } else
            false
    }

    fun setResult(result: Result<*>): Boolean {
        // Every status except COMPLETED is reported as a failure carrying result.exception.
        return if (result.status == RequestStatus.COMPLETED) {
            setSuccess()
        } else {
            setFailed(result.exception)
        }
    }

}
