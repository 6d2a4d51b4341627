/*
 * Holds a server reply's body, numeric status and status message, and toString joins all three
 * into one line.
 */
package com.cyrizo.commons.library.models.internal;

public class ServerResult {
    public String response;
    public int status;
    public String status_message;

    @Override
    public String toString() {
        return "ServerResult [http_status=" + status + ", msg=" + status_message + ", data=" + response + "]";
    }
}
