package com.cyrizo.commons.library.api.results.callbacks

/**
 * Connectivity changes arrive here, separately from request errors, which use onException.
 */
interface ConnectionResultCallback: BaseCallback {

    /**
     * This method is used to handle when the Cyrizo SDK suddenly loses connection to the server.
     */
    fun notConnected()

    /**
     * This method is used to handle when the Cyrizo SDK regains a connection to the server.
     */
    fun onConnected()
}
