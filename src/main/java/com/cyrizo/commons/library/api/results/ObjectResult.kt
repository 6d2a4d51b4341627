package com.cyrizo.commons.library.api.results

import android.os.Handler
import com.cyrizo.commons.library.api.results.callbacks.ObjectResultCallback
import com.cyrizo.commons.library.exceptions.CyrizoException
import com.cyrizo.commons.library.http.RequestStatus
import com.cyrizo.commons.library.models.internal.Result
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * An ObjectResult is a wrapper class used to wrap a single object of type [T] inside a [CyrizoResult] class.
 * The main purpose of this class is to provide that object to be accessed via its [ObjectResultCallback]
 */
open class ObjectResult<T> constructor(
    val callback: ObjectResultCallback<T>? = null,
    val handler: Handler? = null,
    service: ExecutorService = Executors.newSingleThreadExecutor()
) : CyrizoResult(
    service
) {

    override fun onTimedOut() = notifyTimedOut(callback, handler)

    /**
     * Notifies the callback only when failed() returns true, and returns true exactly then. With a
     * handler, onException is posted to the handler's thread; otherwise it runs on the caller's
     * thread.
     */
    fun setFailed(e: CyrizoException): Boolean {
        var updated = false

        if (failed()) {
            callback?.apply {
                if (handler != null) {
                    handler.post {
                        onException(e)
                    }
                } else {
                    onException(e)
                }
            }
            updated = true
        }

        return updated
    }

    /**
     * Follows the same rules as setFailed, but gated by success() instead of failed().
     */
    fun setSuccess(result: T): Boolean {
        var success = false

        if (success()) {
            callback?.apply {
                if (handler != null) {
                    handler.post { onSuccess(result) }
                } else {
                    onSuccess(result)
                }
            }
            success = true
        }

        return success
    }

    /**
     * Only a non-COMPLETED result needs a non-null exception; the response is passed on without a
     * null check.
     */
    fun setResult(result: Result<T>): Boolean {
        return if (result.status == RequestStatus.COMPLETED) {
            setSuccess(result.response)
        } else {
            setFailed(result.exception!!)
        }
    }
}
