/*
 * Loads a result in pages: a subclass supplies getMoreRequest, and each recorded page updates the
 * stored offset and total so the next getMore call asks for the following page. Pages arrive
 * through setResult or setSuccess, which record pagination, then notify the callback, posted to
 * the handler when one is set. The total starts at zero, so getMore reports all items loaded until
 * a page has been recorded.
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

abstract class PagedResult<T> constructor(
    val context: Context,
    private val filters: QueryParameters,
    val callback: PagedResultCallback<T>? = null,
    val handler: Handler? = null,
    service: ExecutorService = Executors.newSingleThreadExecutor()
) : CyrizoResult(
    service
) {

    override fun onTimedOut() = notifyTimedOut(callback, handler)

    /**
     * Read once from the filters and never changed here; it is both the page size sent with each
     * request and the first test in hasMore.
     */
    private var limit = filters.limit
    private var currentOffset = filters.offset
    private var totalItems = 0L

    fun getMore(callback: PagedResultCallback<T>? = null) {
        val requestCallback = callback ?: this.callback

        if (!hasMore()) {
            requestCallback?.let {
                if (handler != null) {
                    handler.post {
                        it.onLoadedAllItems()
                    }
                } else {
                    it.onLoadedAllItems()
                }
            }
            return
        }

        // Writes into the shared filters object, so each request carries the offset reached by the
        // last recorded page.
        filters.setPaging(limit, currentOffset)

        // Without a caller's callback, pages are recorded through setSuccess. With one, its pages
        // still advance the offset and total before they reach it.
        if (callback == null) {
            getMoreRequest(filters, object : PagedResultCallback<T> {
                override fun onSuccess(items: ArrayList<T>, pagination: Pagination) {
                    setSuccess(items, pagination)
                }

                override fun onException(exception: CyrizoException) {
                    setFailed(exception)
                }

                // Left empty because setSuccess already ends with onLoadedAllItems once no pages
                // remain.
                override fun onLoadedAllItems() {
                    // Do Nothing
                }
            })
        } else {
            // Delegation forwards onException and onLoadedAllItems straight to the caller's
            // callback, bypassing setFailed, the failed() check and the handler; onSuccess is also
            // called without posting to the handler.
            getMoreRequest(filters, object : PagedResultCallback<T> by callback {
                override fun onSuccess(items: ArrayList<T>, pagination: Pagination) {
                    totalItems = pagination.totalRecords
                    currentOffset = pagination.offset + items.size
                    callback.onSuccess(items, pagination)
                }
            })
        }
    }

    abstract fun <K : QueryParameters> getMoreRequest(
        filter: K,
        callback: PagedResultCallback<T>
    )

    /**
     * Notifies only when the base class's failed() returns true, and returns whether it did.
     */
    internal fun setFailed(e: CyrizoException): Boolean {
        var updated = false

        if (failed()) {
            callback?.apply {
                if (handler != null) {
                    handler.post {
                        this.onException(e)
                    }
                } else {
                    this.onException(e)
                }
            }

            updated = true
        }

        return updated
    }

    internal fun setSuccess(items: ArrayList<T>, pagination: Pagination) {
        totalItems = pagination.totalRecords
        // A page of 20 starting at offset 40 moves the offset to 60; this is recorded even when no
        // callback is notified.
        currentOffset = pagination.offset + items.size

        if (success() && callback != null) {
            if (handler != null) {
                handler.post {
                    postSuccess(items, pagination)
                }
            } else {
                postSuccess(items, pagination)
            }
        }
    }

    fun setResult(result: Result<PagedResponse<T>>) {
        if (result.status == RequestStatus.COMPLETED) {
            // A completed request without a body is reported as a parsing failure.
            if (result.response == null) {
                setFailed(
                    CyrizoException(
                        "There was an issue parsing the response from the server. This is unexpected, please contact support@sdk-vendor.example for support."
                    )
                )
            } else {
                val items = result.response.items
                val pagination = result.response.pagination
                setSuccess(items, pagination)
            }
        } else {
            // A result that is not completed must carry an exception, or this assertion throws.
            setFailed(result.exception!!)
        }
    }

    /**
     * Determines if there are more items left to get
     *
     * @return True if both the page limit and the current offset are below the total number of items, false otherwise
     */
    private fun hasMore(): Boolean {

        // With limit 20 and total 45, pages ending at 20 and 40 leave more to load; after the last
        // 5 items the offset is 45 and loading stops. With limit 50 and total 45 nothing more
        // loads, whatever the offset.
        val moreToLoad = limit < totalItems
        val moreNotIncluded = currentOffset < totalItems

        return moreToLoad && moreNotIncluded
    }

    private fun postSuccess(
        items: ArrayList<T>,
        pagination: Pagination
    ) {
        callback?.apply {
            onSuccess(items, pagination)

            // Runs right after delivery, so the final page is followed by onLoadedAllItems in the
            // same call.
            if (!hasMore()) {
                onLoadedAllItems()
            }
        }
    }
}
