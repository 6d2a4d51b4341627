package com.cyrizo.commons.library.api

import com.cyrizo.commons.library.logging.Logger
import java.util.Collections
import java.util.ConcurrentModificationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A multi-observer class for observing Opt-In state changes.
 * Use [.subscribe] for any interfaces that need Opt state changes.
 */
@Deprecated(message = "Replaced with ScopeOfficer being directly referred in FlyAway for the Opt In & out Process, deprecated in version 2.0.0 and will be removed in version 3.0.0")
public object OptInStateObservable {

    /**
     * The value is the last state delivered to that listener. Null means nothing was delivered
     * yet, so the next broadcast reaches it whether true or false. Synchronized, since listeners
     * come and go on any thread while a broadcast runs on a dispatcher's.
     */
    private val subscribers = Collections.synchronizedMap(HashMap<OptInStateChangeListener, Boolean?>())

    /**
     * Subscriber a new interface
     * @param subscriber The interface to subscribe
     */
    public fun subscribe(subscriber: OptInStateChangeListener) {
        // Subscribing again resets the last known state to null, so the next broadcast is
        // delivered even if unchanged.
        subscribers[subscriber] = null
    }

    /**
     * Remove a subscriber
     * @param subscriber The interface to unsubscribe.
     */
    public fun unsubscribe(subscriber: OptInStateChangeListener) {
        subscribers.remove(subscriber)
    }

    /**
     * Perform a complete destruct of observable.
     */
    internal fun clear() {
        subscribers.clear()
    }

    /**
     * Broadcast a new Opted-in state to the interfaces.
     * Subscribers whose last known state is unchanged are skipped.
     * @param userOptedIn The new opted-in state.
     */
    @JvmName("broadcastOptInState")
    public fun broadcastOptInState(
        userOptedIn: Boolean,
        coroutineScope: CoroutineScope? = CoroutineScope(Dispatchers.Default)
    ) {
        (coroutineScope ?: CoroutineScope(Dispatchers.Default)).launch {
            try {
                // A copy is walked, so a listener may subscribe or unsubscribe meanwhile; one
                // removed meanwhile is not put back.
                for (subscriber in synchronized(subscribers) { subscribers.entries.toList() }) {
                    // Two broadcasts of true in a row call each listener once, because the second
                    // matches the recorded state.
                    if (subscriber.value != userOptedIn) {
                        subscriber.key.onOptedInStateChange(userOptedIn)
                        subscriber.setValue(userOptedIn)
                    }
                }
            } catch (cme: ConcurrentModificationException) {
                Logger.exception("broadcastOptInState", cme)
            }
        }

    }
}
