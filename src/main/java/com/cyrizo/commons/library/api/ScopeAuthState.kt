package com.cyrizo.commons.library.api

/**
 * Holds all the possible states of an authentication instance
 */
enum class ScopeAuthState {
    /**
     * Scope is disconnected and is not trying to connect to the server
     */
    DISCONNECTED,

    /**
     * User is connected and is currently opted in
     */
    CONNECTED_OPT_IN,

    /**
     * User is connected and is currently opted out
     */
    CONNECTED_OPT_OUT,
    /**
     * Initializing all the needed parameters for a successful connection
     */
    CONNECTING,
    /**
     * Making a successful authentication request with the respective servers
     * Retrieving last stored JWT if found
     */
    INITIATED
}
