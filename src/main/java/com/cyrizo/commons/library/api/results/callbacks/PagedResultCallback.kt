package com.cyrizo.commons.library.api.results.callbacks

import com.cyrizo.commons.library.models.internal.Pagination

/**
 * PagedResult calls onLoadedAllItems right after onSuccess for the final page, and from getMore
 * when nothing remains, including before any page has loaded.
 */
interface PagedResultCallback<T>: BaseCallback {

    /**
     * This method is used to handle the received list response of the PagedResultCallback request.
     *
     * @param items an [ArrayList] with the result of the PagedResultCallback request.
     * @param pagination the pagination information from the server response or request.
     */
    fun onSuccess(items: ArrayList<T>, pagination: Pagination)

    /**
     * This method is used to notify when we have sent a request to load more items but we have every item we need. A new request will no longer be sent to the server.
     */
    fun onLoadedAllItems()
}
