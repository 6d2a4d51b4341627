/*
 * Reports the outcome of a request that has no payload. setResult sends a COMPLETED Result to
 * setSuccess and any other status to setFailed. Each of these first asks the CyrizoResult base to
 * change the status. Only when the base accepts does it notify the optional callback, either
 * posted to the handler's thread or called directly when no handler is set.
 */
package com.cyrizo.commons.library.api.results

import android.os.Handler
import com.cyrizo.commons.library.api.results.callbacks.BasicResultCallback
import com.cyrizo.commons.library.exceptions.CyrizoException
import com.cyrizo.commons.library.http.RequestStatus
import com.cyrizo.commons.library.models.internal.Result
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class BasicResult(
        val callback: BasicResultCallback? = null,
        val handler: Handler? = null,
        serviceExecutor: ExecutorService = Executors.newSingleThreadExecutor())
    : CyrizoResult(serviceExecutor) {

    /**
     * Returns false and skips the callback when the query was already cancelled or timed out. It
     * returns true even when there is no callback.
     */
    fun setFailed(e: CyrizoException): Boolean {
        return if (this.failed()) {
            when {
                this.callback == null -> {}
                // post defers the callback to the handler's looper, so it runs after this method
                // has returned true.
                handler != null -> this.handler.post { this.callback.onException(e) }
                else -> this.callback.onException(e)
            }
            true
        } else false
    }

    fun setSuccess(): Boolean {
        return if (this.success()) {
            when {
                this.callback == null -> {}
                handler != null -> this.handler.post { this.callback.onSuccess() }
                else -> this.callback.onSuccess()
            }
            true
        } else false
    }

    fun setResult(result: Result<*>): Boolean {
        return if (result.status == RequestStatus.COMPLETED) {
            setSuccess()
        }else {
            // Any status other than COMPLETED counts as failure and passes on the Result's
            // exception.
            setFailed(result.exception)
        }
    }
}
