package com.cyrizo.commons.library.api.results.callbacks

/**
 * Success carries no payload. Use it when only completion matters.
 */
interface BasicResultCallback: BaseCallback {

    /**
     * This method is used to handle the success of the BasicResultCallback request.
     */
    fun onSuccess()
}
