/*
 * Keeps a registry of scopes keyed by name and forwards lifecycle events to them. Adding a scope
 * starts it and removing one stops it. Connection, disconnection, account-destroyed and opt-state
 * events go to every scope registered when the loop reaches it. The map is shared by all callers
 * and is safe for concurrent use.
 */
package com.cyrizo.commons.library.api

import android.content.Context
import com.cyrizo.commons.library.logging.Logger
import com.cyrizo.commons.library.models.User
import java.util.concurrent.ConcurrentHashMap

/**
 * Scope Managers are located in here.
 */
object ScopeOfficer {

    /**
     * Keyed by scopeName, so at most one scope is held per name.
     */
    @JvmStatic
    var cyrizoScopes = ConcurrentHashMap<String, CyrizoScope>()

    @JvmStatic
    fun addScope(scope: CyrizoScope) {
        Logger.i("Adding Scope ${scope.scopeName}")
        // A scope under an already-used name replaces the old one, which never gets onStop;
        // onStart runs after the put, so the scope is already registered.
        cyrizoScopes[scope.scopeName] = scope
        onStart(scope)
    }

    @JvmStatic
    fun removeScope(scope: CyrizoScope) {
        Logger.i("Removing Scope ${scope.scopeName}...")
        // Matches by name only; if no entry has that name, nothing is removed and onStop is not
        // called.
        cyrizoScopes.entries.iterator().apply {
            while (this.hasNext()) {
                val entry = this.next()
                if(entry.key == scope.scopeName) {
                    remove()
                    onStop(scope)
                    Logger.i("Removing Scope ${scope.scopeName} ... Success")
                }
            }
        }
    }

    @JvmStatic
    internal fun clearScopes() {
        Logger.i("Clearing all scopes")
        // Unlike removeScope, this does not call onStop on the dropped scopes.
        cyrizoScopes.clear()
    }

    fun onStart(scope: CyrizoScope) {
        Logger.i("ScopeOfficer detected an onStart")
        scope.onStart()
        Logger.i("... calling onStart of ${scope.scopeName}")
    }

    fun onStop(scope: CyrizoScope) {
        Logger.i("ScopeOfficer detected an onStop")
        scope.onStop()
        Logger.i("... calling onStop of ${scope.scopeName}")
    }

    fun onConnected(context: Context, user: User) {
        Logger.i("ScopeOfficer detected an onConnected")
        // Key iteration here does not throw when scopes change during the loop, and the ?. skips a
        // scope removed between reading its key and the lookup.
        for (scopeName in cyrizoScopes.keys) {
            Logger.i("... calling onConnected of $scopeName")
            cyrizoScopes[scopeName]?.onConnected(context, user)
        }
    }

    fun onDisconnected(context: Context, jwtToken: String) {
        Logger.i("ScopeOfficer detected an onDisconnected")
        for (scopeName in cyrizoScopes.keys) {
            Logger.i("... calling onDisconnected of $scopeName")
            cyrizoScopes[scopeName]?.onDisconnected(context, jwtToken)
        }
    }

    fun onAccountDestroyed(context: Context, jwtToken: String) {
        Logger.i("ScopeOfficer detected an onAccountDestroyed")
        for (scopeName in cyrizoScopes.keys) {
            Logger.i("... calling onAccountDestroyed of $scopeName")
            cyrizoScopes[scopeName]?.onAccountDestroyed(context, jwtToken)
        }
    }

    fun onOptedStateChange(context: Context, optedState: Boolean) {
        Logger.i("ScopeOfficer detected an onOptedStateChange")
        for (scopeName in cyrizoScopes.keys) {
            Logger.i("... calling onOptedStateChange of $scopeName")
            cyrizoScopes[scopeName]?.onOptedStateChange(context, optedState)
        }
    }
}
