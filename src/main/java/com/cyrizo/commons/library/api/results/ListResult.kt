package com.cyrizo.commons.library.api.results

import android.os.Handler
import com.cyrizo.commons.library.api.results.callbacks.ListResultCallback
import com.cyrizo.commons.library.exceptions.CyrizoException
import com.cyrizo.commons.library.http.RequestStatus
import com.cyrizo.commons.library.models.internal.Result
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * A ListResult is a wrapper class used to to wrap an [ArrayList] of [T] inside a [CyrizoResult] class.
 * The main purpose of this class is to provide an [ArrayList] of generics to be accessed via its [ListResultCallback]
 */
class ListResult<T> constructor(
    val callback: ListResultCallback<T>? = null,
    val handler: Handler? = null,
    service: ExecutorService = Executors.newSingleThreadExecutor()
) : CyrizoResult(
    service
) {

    override fun onTimedOut() = notifyTimedOut(callback, handler)

    /**
     * Notifies the callback only when failed() returns true, and returns true exactly then. With a
     * handler, onException runs later on the handler's thread; without one, it runs synchronously
     * on the caller's thread.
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
    fun setSuccess(result: ArrayList<T>): Boolean {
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
     * A COMPLETED result must carry a response, and any other status must carry an exception.
     * Either one being null throws NullPointerException here.
     */
    fun setResult(result: Result<ArrayList<T>>): Boolean {
        return if (result.status == RequestStatus.COMPLETED) {
            setSuccess(result.response!!)
        } else {
            setFailed(result.exception!!)
        }
    }
}
