/*
 * Checks the listener registry of OptInStateObservable. Only subscribed listeners hear a
 * broadcast, and a repeated state is not delivered again. Every listener registered when a
 * broadcast starts still hears it, even if a listener subscribes another during delivery.
 */
package com.cyrizo.commons.library.api

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Silences deprecation warnings raised by the observable's API.
 */
@Suppress("DEPRECATION")
class OptInStateObservableTest {

    class Heard : OptInStateChangeListener {
        val states = mutableListOf<Boolean>()
        override fun onOptedInStateChange(optedIn: Boolean) { states += optedIn }
    }

    @Test
    fun eachListenerHearsAChangedStateOnce() {
        val kept = Heard()
        val gone = Heard()
        OptInStateObservable.subscribe(kept)
        OptInStateObservable.subscribe(gone)
        OptInStateObservable.unsubscribe(gone)
        try {
            listOf(true, true, false).forEach {
                // Dispatchers.Unconfined runs each delivery on the calling thread right away, so
                // states are recorded before the asserts.
                OptInStateObservable.broadcastOptInState(it, CoroutineScope(Dispatchers.Unconfined))
            }
        } finally {
            // The registry is shared across the process, so each test unsubscribes what it added.
            OptInStateObservable.unsubscribe(kept)
        }
        // Broadcasting true, true, false yields true then false, because the repeated true is not
        // delivered.
        assertEquals(listOf(true, false), kept.states)
        assertEquals(emptyList<Boolean>(), gone.states)
    }

    @Test
    fun listenersThatSubscribeAnotherDuringABroadcastAllHearIt() {
        val late = Heard()
        val heard = mutableListOf<Boolean>()
        val listeners = List(2) {
            object : OptInStateChangeListener {
                /**
                 * Subscribing from inside the callback changes the registry while it is being
                 * iterated. Both original listeners must still hear the state exactly once.
                 */
                override fun onOptedInStateChange(optedIn: Boolean) { heard += optedIn; OptInStateObservable.subscribe(late) }
            }
        }
        listeners.forEach { OptInStateObservable.subscribe(it) }
        try {
            OptInStateObservable.broadcastOptInState(true, CoroutineScope(Dispatchers.Unconfined))
        } finally {
            (listeners + late).forEach { OptInStateObservable.unsubscribe(it) }
        }
        assertEquals(listOf(true, true), heard)
    }
}
