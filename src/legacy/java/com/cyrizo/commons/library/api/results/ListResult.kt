/*
 * Delivers a list payload. setResult passes the Result's list to setSuccess when its status is
 * COMPLETED, and otherwise its exception to setFailed. Each method first asks the CyrizoResult
 * base to change the status, and notifies the optional callback only if that change is accepted.
 * The callback goes through the handler when one is set.
 */
package com.cyrizo.commons.library.api.results

import android.os.Handler
import com.cyrizo.commons.library.api.results.callbacks.ListResultCallback
import com.cyrizo.commons.library.exceptions.CyrizoException
import com.cyrizo.commons.library.http.RequestStatus
import com.cyrizo.commons.library.models.internal.Result
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Generic result class which contains a list of objects.
 *
 * @param callback ListResultCallback<T>?
 * @param handler Handler?
 * @param serviceExecutor ExecutorService
 */
class ListResult<T>(
        val callback: ListResultCallback<T>? = null,
        val handler: Handler? = null,
        serviceExecutor: ExecutorService = Executors.newSingleThreadExecutor())
    : CyrizoResult(serviceExecutor) {

    /**
     * Returns false and leaves the callback untouched if the query was already cancelled or timed
     * out. Otherwise it returns true, whether or not a callback exists.
     */
    fun setFailed(e: CyrizoException): Boolean {
        return if (this.failed()) {
            when {
                this.callback == null -> {}
                handler != null -> this.handler.post { this.callback.onException(e) }
                else -> this.callback.onException(e)
            }
            true
        } else false
    }

    /**
     * The same list reference goes to onSuccess, directly or from within the posted Runnable.
     */
    fun setSuccess(result: ArrayList<T>): Boolean {
        return if (this.success()) {
            when {
                this.callback == null -> {}
                handler != null -> this.handler.post { this.callback.onSuccess(result) }
                else -> this.callback.onSuccess(result)
            }
            true
        } else false
    }

    /**
     * For example, a COMPLETED Result holding three items leads to onSuccess with that list. Any
     * other status leads to onException with result.exception.
     */
    fun setResult(result: Result<ArrayList<T>>): Boolean {
        return if (result.status == RequestStatus.COMPLETED) {
            setSuccess(result.result)
        }else {
            setFailed(result.exception)
        }
    }
}
