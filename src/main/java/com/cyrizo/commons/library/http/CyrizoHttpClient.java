package com.cyrizo.commons.library.http;

import okhttp3.OkHttpClient;

/**
 * Description: Handles OkHttpClient related operations for SDK
 */

public class CyrizoHttpClient {
    /**
     * Replaced as a whole by resetClient; each HttpDefaultClass reads it only once, when it is
     * constructed.
     */
    private OkHttpClient client;

    /**
     * Default constructor
     */
    public CyrizoHttpClient() {
        client = new OkHttpClient.Builder()
                .build();
    }

    /**
     * Sets the passed in client as the new authorized client
     * that is going to be used for requests
     *
     * @param client {@link OkHttpClient}
     */
    public void resetClient(OkHttpClient client) {
        // Only HttpDefaultClass instances built after this call use the new client; those already
        // built keep the one they read.
        this.client = client;
    }

    /**
     * @return current authorized client that is going to be used for requests
     */
    public OkHttpClient getClient() {
        return client;
    }
}
