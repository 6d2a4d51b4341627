package com.cyrizo.commons.library.http;

/**
 * Description: Http Request status
 */
@SuppressWarnings("unused")
public enum RequestStatus {
    /**
     * API Usage exceeded
     */
    API_USAGE_EXCEEDED,

    /**
     * Request completed
     */
    COMPLETED,

    /**
     * Request failed
     */
    FAILED,

    /**
     * JWT not found can't complete the request, since there is no JWT stored on server and on device
     */
    NOT_FOUND,

    /**
     * No network connection
     */
    NOT_CONNECTED,

    /**
     * User opted out of an SDK
     */
    OPTED_OUT,

    /**
     * Requesting processing
     */
    PROCESSING,

    /**
     * Request timed out
     */
    TIME_OUT
}
