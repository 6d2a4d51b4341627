package com.cyrizo.commons.library.api.results.callbacks

/**
 * The whole list arrives at once, unlike PagedResultCallback, which adds pagination details.
 */
interface ListResultCallback<T>: BaseCallback {

    /**
     * This method is used to handle the received list response of the ListResultCallback request.
     *
     * @param items an [ArrayList] with the result of the ListResultCallback request.
     */
    fun onSuccess(items: ArrayList<T>)
}
