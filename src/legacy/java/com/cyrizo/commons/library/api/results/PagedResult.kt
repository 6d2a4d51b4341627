/*
 * Tracks offset-based paging of a server list and delivers each page to a PagedResultCallback,
 * optionally posted through a Handler. A first response comes in through setResult, which routes
 * to setSuccess or setFailed, and setSuccess records totalItems and currentOffset from that page.
 * getMore then has the subclass's getMoreRequest fetch the next page with the stored limit and
 * offset, or reports onLoadedAllItems once hasMore finds nothing left.
 */
package com.cyrizo.commons.library.api.results

import android.content.Context
import android.os.Handler
import com.cyrizo.commons.library.api.results.callbacks.PagedResultCallback
import com.cyrizo.commons.library.exceptions.CyrizoException
import com.cyrizo.commons.library.http.RequestStatus
import com.cyrizo.commons.library.models.internal.PagedResponse
import com.cyrizo.commons.library.models.internal.Pagination
import com.cyrizo.commons.library.models.internal.QueryParameters
import com.cyrizo.commons.library.models.internal.Result
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

abstract class PagedResult<T>(val context: Context,
                              private val filters: QueryParameters,
                              val callback: PagedResultCallback<T>? = null,
                              val handler: Handler? = null,
                              queryService: ExecutorService = Executors.newSingleThreadExecutor()) : CyrizoResult(queryService) {

    /**
     * Stays 0 until a page has been recorded, so hasMore is false and getMore requests nothing
     * before the first result.
     */
    private var totalItems = 0L

    private var limit = 0L

    private var currentOffset  = 0L

    init {
        currentOffset = filters.offset
        limit = filters.limit
    }

    /**
     * Subclasses send the request for the next page and report it to the given callback.
     */
    abstract fun <K: QueryParameters> getMoreRequest(filter: K, callback: PagedResultCallback<T>)

    fun getMore(callback: PagedResultCallback<T>? = null) {
        if (!hasMore()) {
            (callback ?: this.callback)?.let { requestCallback ->
                handler?.post {
                    requestCallback.onLoadedAllItems()
                } ?: requestCallback.onLoadedAllItems()
            }
        } else {
            // Writes the stored limit and offset into the shared filters before each request.
            filters.setPaging(limit, currentOffset)

            // Without a caller callback, results pass through setFailed/setSuccess, which advance
            // currentOffset and totalItems. A given callback's pages advance them before reaching it.
            if (callback == null) {
                getMoreRequest(filters, object : PagedResultCallback<T> {
                    override fun onLoadedAllItems() { }

                    override fun onException(e: CyrizoException) {
                        setFailed(e)
                    }

                    override fun onSuccess(data: ArrayList<T>, pagination: Pagination) {
                        setSuccess(data, pagination)
                    }
                })
            } else {
                // Only onSuccess is overridden, so onException and onLoadedAllItems go straight to
                // the caller's callback and skip setFailed.
                getMoreRequest(filters, object : PagedResultCallback<T> by callback {
                    override fun onSuccess(items: ArrayList<T>, pagination: Pagination) {
                        totalItems = pagination.totalRecords
                        currentOffset = pagination.offset + items.size
                        callback.onSuccess(items, pagination)
                    }
                })
            }
        }
    }

    private fun hasMore() : Boolean {
        // Example: limit 20 and total 50 give offsets 20, 40, then 50 after a 10-item page, which
        // ends paging. If limit is at least the total, such as 50 of 50, it is false even when the
        // offset is still below the total.
        return ((limit < totalItems) && (currentOffset < totalItems))
    }

    internal fun setFailed(e: CyrizoException) : Boolean {
        // Notifies only when failed() returns true, and returns that same value.
        if (failed()) {
            if (callback != null) {
                if (handler != null) {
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

    internal fun setSuccess(items: ArrayList<T>, pagination: Pagination){
        // Paging state advances before the success() check, so it updates even when no callback is
        // notified.
        totalItems = pagination.totalRecords
        currentOffset = pagination.offset + items.size
        if (success()) {
            callback?.let {
                if (handler != null) {
                    handler.post{
                        postSuccess(items, pagination)
                    }
                } else {
                    postSuccess(items, pagination)
                }
            }
        }
    }

    private fun postSuccess(items: ArrayList<T>, pagination: Pagination){
        callback?.onSuccess(items, pagination)
        // After the last page, onLoadedAllItems follows onSuccess in the same posted run.
        if (!hasMore()) {
            callback?.onLoadedAllItems()
        }
    }

    fun setResult(result: Result<PagedResponse<T>>) {
        when(result.status) {
            RequestStatus.COMPLETED -> {
                // A COMPLETED status with a null body is reported as a failure.
                if (result.result == null) {
                    setFailed(CyrizoException("There was an issue parsing the response from the server. This is unexpected, please contact support@sdk-vendor.example for support."))
                } else {
                    setSuccess(result.result!!.items, result.result!!.pagination)
                }
            }
            else -> setFailed(result.exception)
        }
    }
}
