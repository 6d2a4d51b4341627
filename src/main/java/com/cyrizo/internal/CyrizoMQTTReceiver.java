/*
 * Abstract broadcast receiver base whose subclasses implement a string overload taking event, user
 * id and payload; the framework callback does nothing.
 */
package com.cyrizo.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

abstract class CyrizoMQTTReceiver extends BroadcastReceiver {

    public abstract void onReceive(String event, String userId, String payload);

    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
