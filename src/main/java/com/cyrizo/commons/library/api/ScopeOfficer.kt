/*
 * Keeps a registry of scopes keyed by scopeName, caches one authentication state, and passes each
 * connection event on to every registered scope. addScope stores the scope and calls its onStart
 * with the cached state. On the first add, or the first add after clearScopes, it reads that state
 * from the context before calling onStart. Each event method updates authState before notifying
 * the scopes, so a scope added later starts with the most recent state. Scopes stay referenced
 * until removeScope or clearScopes drops them.
 */
package com.cyrizo.commons.library.api

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.cyrizo.commons.library.logging.Logger
import com.cyrizo.commons.library.models.User
import com.cyrizo.commons.library.utils.getAuthenticationState
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KProperty
import kotlin.properties.ReadWriteProperty

/**
 * This manager class is in charge of managing activities that implements [CyrizoScope]
 *
 * Different activities can implement the same scope, but only the last added one will have its
 * callbacks triggered
 *
 * It is important to remove the scope when the activity or fragment dies to avoid leaking contexts
 */
object ScopeOfficer {
    /**
     * ConcurrentHashMap iterators are weakly consistent, so event fan-out can run while scopes are
     * added or removed without a ConcurrentModificationException.
     */
    @JvmStatic
    var cyrizoScopes: ConcurrentHashMap<String, CyrizoScope> = ConcurrentHashMap()

    /**
     * Each single read or write goes through Synchronize and is guarded by lock.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    internal var authState by Synchronize(ScopeAuthState.INITIATED)

    /**
     * Monitor shared by every Synchronize instance in this object.
     */
    private val lock = Object()

    /**
     * Stays true until the first addScope has read the authentication state, and is set back to
     * true by clearScopes.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    internal var firstRun = true

    @JvmStatic
    fun addScope(scope: CyrizoScope, context: Context){
        Logger.i("Adding Scope ${scope.scopeName}")

        //during our first run check the authentication state
        if (firstRun){
            Logger.i("ScopeOfficer detected an addScope with Auth State $authState")
            authState = getAuthenticationState(context)
            firstRun = false
        }

        // Putting a scope under an existing name replaces the earlier one, so only the latest
        // scope with that name receives callbacks.
        cyrizoScopes[scope.scopeName] = scope

        Logger.i("ScopeOfficer detected an onStart")
        // The scope gets the cached state; for example, if onConnecting was the last event, it
        // receives CONNECTING.
        scope.onStart(authState)
        Logger.i("... calling onStart of ${scope.scopeName}")
    }

    @JvmStatic
    fun removeScope(scope: CyrizoScope) {
        Logger.i("Removing Scope ${scope.scopeName}...")
        // An entry is matched by name only, and onStop is called on the argument rather than on
        // the stored value.
        val each = cyrizoScopes.entries.iterator()
        while (each.hasNext()){
            val item = each.next()
            if (item.key == scope.scopeName){
                each.remove()

                Logger.i("ScopeOfficer detected an onStop")
                scope.onStop()
                Logger.i("Removing Scope ${scope.scopeName} ... Success")
            }
        }
    }

    @JvmStatic
    internal fun clearScopes(){
        Logger.i("Clearing all scopes")
        // Scopes are dropped without onStop being called on them.
        cyrizoScopes.clear()
        authState =  ScopeAuthState.INITIATED //reset the auth state
        firstRun = true
    }

    fun onConnected(context: Context, user: User){
        Logger.i("ScopeOfficer detected an onConnected")
        authState = getAuthenticationState(context)

        // The key is looked up again, and ?. skips any scope removed between iteration and lookup.
        cyrizoScopes.keys.iterator().forEach {
            Logger.i("... calling onConnected of $it")
            cyrizoScopes[it]?.onConnected(context, user)
        }
    }

    fun onDisconnected(context: Context){
        Logger.i("ScopeOfficer detected an onDisconnected")
        authState = getAuthenticationState(context)

        cyrizoScopes.keys.iterator().forEach {
            Logger.i("... calling onDisconnected of $it")
            cyrizoScopes[it]?.onDisconnected(context)
        }
    }

    fun onConnecting(){
        Logger.i("ScopeOfficer detected an onConnecting")
        // The state is set directly here, without reading it from a context.
        authState = ScopeAuthState.CONNECTING

        cyrizoScopes.keys.iterator().forEach {
            Logger.i("... calling onConnecting of $it")
            cyrizoScopes[it]?.onConnecting()
        }
    }

    fun onOptedStateChange(context: Context, optedState: Boolean){
        Logger.i("ScopeOfficer detected an onOptedStateChange")
        authState = getAuthenticationState(context)

        cyrizoScopes.keys.iterator().forEach {
            Logger.i("... calling onOptedStateChange of $it")
            cyrizoScopes[it]?.onOptedStateChange(context, optedState)
        }
    }

    fun onFailedToConnect(context: Context){
        Logger.i("ScopeOfficer detected an onFailedToConnect")
        authState = getAuthenticationState(context)

        cyrizoScopes.keys.iterator().forEach {
            Logger.i("... calling onFailedToConnect of $it")
            cyrizoScopes[it]?.onFailedToConnect()
        }
    }

    /**
     * Custom delegate for thread safe get and set
     */
    private class Synchronize<T>(initialValue: T) : ReadWriteProperty<Any, T> {
        /**
         * Accessed only while holding lock.
         */
        private var backField: T = initialValue
        override fun getValue(thisRef: Any, property: KProperty<*>): T {
            synchronized(lock){
                return backField
            }
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
            synchronized(lock){
                backField = value
            }
        }
    }
}
