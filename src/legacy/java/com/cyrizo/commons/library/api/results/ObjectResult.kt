package com.cyrizo.commons.library.api.results

import android.os.Handler
import com.cyrizo.commons.library.api.results.callbacks.ObjectResultCallback
import com.cyrizo.commons.library.exceptions.CyrizoException
import com.cyrizo.commons.library.http.RequestStatus
import com.cyrizo.commons.library.models.internal.Result
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Internal Object Result class that follows the same basic guideline as [CyrizoResult].
 *
 * @property callback If provided, this [ObjectResultCallback] will automatically call [ObjectResultCallback.onSuccess] or [ObjectResultCallback.onException] depending on the status of this result.
 * @property handler If provided, this Object Result will make all calls using this [Handler].
 * @param queryService An [ExecutorService] on which the request is run.
 */
open class ObjectResult<T>(val callback: ObjectResultCallback<T>? = null,
                           val handler: Handler? = null,
                           queryService: ExecutorService = Executors.newSingleThreadExecutor()) : CyrizoResult(queryService) {

    /**
     * The callback hears about e only when failed() returns true. Otherwise nothing is delivered
     * and false is returned.
     */
    fun setFailed(e: CyrizoException) : Boolean {
        if (failed()) {
            if (callback != null) {
                if (handler != null) {
                    // With a handler, onException runs later on the handler's thread, after this
                    // method has already returned true.
                    handler.post(object: Runnable {
                        override fun run() {
                            callback.onException(e)
                        }
                    })
                } else {
                    callback.onException(e)
                }
            }
            return true
        }
        return false
    }

    /**
     * Mirrors setFailed: onSuccess is delivered only when success() returns true, and the return
     * value reports that check.
     */
    fun setSuccess(result: T): Boolean {
        if (success()) {
            if (callback != null) {
                if (handler != null) {
                    handler.post(object: Runnable {
                        override fun run() {
                            callback.onSuccess(result)
                        }
                    })
                } else {
                    callback.onSuccess(result)
                }
            }
            return true
        }
        return false
    }

    /**
     * This method is used to display the received [Result] of a request to the [callback] or returns if this result had already been dealt with.
     *
     * @param result a [Result] with the response from a request.
     */
    fun setResult(result: Result<T>) : Boolean {
        // Any status other than COMPLETED goes to setFailed with the result's exception.
        return when(result.status) {
            RequestStatus.COMPLETED -> setSuccess(result.result)
            else -> setFailed(result.exception)
        }
    }
}
