/*
 * Android service that defines no work of its own and refuses binding.
 */
package com.cyrizo.internal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import androidx.annotation.Nullable;

public class CyrizoMQTTService extends Service {
    public CyrizoMQTTService() {

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null tells Android that clients cannot bind to this service.
        return null;
    }
}
