package com.cyrizo.commons.library.api

import android.content.Context
import com.cyrizo.commons.library.models.User

/**
 * Base for components that follow the SDK connection lifecycle. Each subclass must implement all
 * seven callbacks and is identified by scopeName.
 */
abstract class CyrizoScope(
        /**
         * Name of the scope
         */
        val scopeName: String) {
    /**
     * Called once the connection handshake has been successfully cleared
     * @param context Context
     * @param user User
     */
    abstract fun onConnected(context: Context, user: User)

    /**
     * Called once it is determined that there exists a valid user to connect with,
     * this is triggered right before the scope starts the [onConnected]
     * @param authState ScopeAuthState
     */
    abstract fun onStart(authState: ScopeAuthState)

    /**
     * Called once scope has stopped its tasks
     */
    abstract fun onStop()

    /**
     * Called once dis-connected from the server
     * @param context Context
     */
    abstract fun onDisconnected(context: Context)

    /**
     * Called once optIn state of scope changes
     * @param context Context
     * @param optedState Boolean
     */
    abstract fun onOptedStateChange(context: Context, optedState: Boolean)

    /**
     * Called once the scope is unable to connect
     */
    abstract fun onFailedToConnect()
    /**
     * Called once the scope starts connection to server
     */
    abstract fun onConnecting()
}
