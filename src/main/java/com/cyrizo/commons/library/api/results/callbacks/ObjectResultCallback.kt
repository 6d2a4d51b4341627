package com.cyrizo.commons.library.api.results.callbacks

/**
 * Single-item counterpart of ListResultCallback. Failures still arrive through onException.
 */
interface ObjectResultCallback<T>: BaseCallback {

    /**
     * This method is used to handle the received object response of the ObjectResultCallback request.
     *
     * @param item a <T> with the result of the ObjectResultCallback request.
     */
    fun onSuccess(item: T)
}
