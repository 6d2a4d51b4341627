package com.cyrizo.commons.library.api;

import android.content.Context;

import com.cyrizo.commons.library.models.User;

/**
 * CyrizoScope`s are events that can be attached to every request or event that are triggered by the
 * library. This way you can choose what to do when receiving one of those event weather it be a success or failure.
 * Each event will provide its own source of information.
 *
 */
public abstract class CyrizoScope {

    /**
     * Name of the scope
     *
     */
    private String scopeName;

    /**
     * @param scopeName String `Scope Label` to identify which caller/source triggered the
     *                  event
     */
    public CyrizoScope(String scopeName) {
        // Stored as given, null included. There is no setter, so the name is fixed for the
        // object's lifetime.
        this.scopeName = scopeName;
    }

    /**
     * Returns the constructor's label. Nothing here makes names unique, so two scopes may share
     * one.
     */
    public String getScopeName() {
        return scopeName;
    }

    /**
     * Subclasses must implement both hooks and the four callbacks below; no default behaviour is
     * given.
     */
    public abstract void onStart();

    /**
     * Takes no arguments, unlike the callbacks below, which all receive a Context.
     */
    public abstract void onStop();

    /**
     * Called when a user changes its opt in status
     *
     * @param context in Android framework Context
     * @param optedIn in Opt in status of the user
     */
    public abstract void onOptedStateChange(final Context context, boolean optedIn);

    /**
     * Callback when user disconnected
     *
     * @param context     in Android framework Context
     * @param requestIntent Reason for disconnection with IDs
     */
    public abstract void onDisconnected(final Context context, final String requestIntent);

    /**
     * Callback when user account has been destroyed
     *
     * @param context     in Android framework Context
     * @param requestIntent Reason for disconnection with IDs
     */
    public abstract void onAccountDestroyed(Context context, String requestIntent);

    /**
     * Callback when user successfully connected to Cyrizo gateway
     *
     * @param context in Android framework Context
     * @param user    in User that successfully connected to platform
     */
    public abstract void onConnected(final Context context, final User user);
}
