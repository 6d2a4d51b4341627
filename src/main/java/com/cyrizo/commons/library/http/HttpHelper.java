/*
 * Lazily creates one shared CyrizoHttpClient holder and lets callers swap the OkHttpClient it
 * wraps.
 */
package com.cyrizo.commons.library.http;

import okhttp3.OkHttpClient;

public class HttpHelper {

    /**
     * Volatile so the double-checked lock in getClient never hands another thread a partly built
     * holder.
     */
    private static volatile CyrizoHttpClient client;

    public static CyrizoHttpClient getClient() {
        if (HttpHelper.client == null) {
            synchronized (HttpHelper.class) {
                if (client == null) {
                    client = new CyrizoHttpClient();
                }
            }
        }

        return client;
    }

    public void setClient(OkHttpClient client) {
        getClient().resetClient(client);
    }
}
