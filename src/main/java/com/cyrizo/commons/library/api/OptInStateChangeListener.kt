package com.cyrizo.commons.library.api

/**
 * Interface defining a callback when opt in state changes.
 */
public interface OptInStateChangeListener {

    /**
     * Listener that invokes when the Opt In state of this user changes.
     * @param optedIn The new Opted In state.
     */
    public fun onOptedInStateChange(optedIn: Boolean)
}
