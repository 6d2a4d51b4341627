package com.cyrizo.commons.library.api

import com.cyrizo.commons.library.logging.Logger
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
     * yet, so the next broadcast reaches it whether true or false.
     */
    private val subscribers = HashMap<OptInStateChangeListener, Boolean?>()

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
        try {
            (coroutineScope ?: CoroutineScope(Dispatchers.Default)).launch {
                for (subscriber in subscribers.entries) {
                    // Two broadcasts of true in a row call each listener once, because the second
                    // matches the recorded state.
                    if (subscriber.value != userOptedIn) {
                        subscriber.key.onOptedInStateChange(userOptedIn)
                        subscribers[subscriber.key] = userOptedIn
                    }
                }
            }
        } catch (cme: ConcurrentModificationException) {
            Logger.exception("broadcastOptInState", cme)
        }

    }
}
