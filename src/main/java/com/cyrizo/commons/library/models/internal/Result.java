/*
 * Wraps the outcome of one request. It is built either from an HTTP code and body, or from an
 * exception raised around the request. Both constructors map onto the same RequestStatus values,
 * so a failure looks the same whichever way it arrived. Status, exception and raw body are fixed
 * at construction; only the parsed response is set later through setResponse.
 */
package com.cyrizo.commons.library.models.internal;

import com.cyrizo.commons.library.exceptions.APIUsageExceededException;
import com.cyrizo.commons.library.exceptions.CyrizoException;
import com.cyrizo.commons.library.exceptions.NetworkResponseException;
import com.cyrizo.commons.library.exceptions.NotConnectedException;
import com.cyrizo.commons.library.exceptions.NotFoundException;
import com.cyrizo.commons.library.exceptions.TimeOutException;
import com.cyrizo.commons.library.exceptions.UserOptedOutException;
import com.cyrizo.commons.library.http.RequestStatus;

/**
 * The outcome of one request: its {@link RequestStatus}, the raw body and, once deserialized, the
 * response object. Every status other than COMPLETED carries an exception.
 * <p>
 * HTTP codes: 2xx COMPLETED, 401 NOT_CONNECTED, 403 OPTED_OUT (the server refuses a user who opted
 * out), 404 NOT_FOUND, 429 API_USAGE_EXCEEDED (too many requests), 504 TIME_OUT, any other FAILED.
 */
public class Result<T> {
    private final RequestStatus status;
    private final CyrizoException exception;
    private final String responseAsString;
    /**
     * Not final: null until setResponse stores the deserialized body.
     */
    private T response;

    public Result(int httpCode, String body) {
        this.responseAsString = body;
        // Any 2xx counts as success; for example, 204 with an empty body is COMPLETED with no
        // exception.
        if (httpCode >= 200 && httpCode < 300) {
            status = RequestStatus.COMPLETED;
            exception = null;
        } else if (httpCode == 401) {
            status = RequestStatus.NOT_CONNECTED;
            exception = new NotConnectedException(body);
        } else if (httpCode == 403) {
            status = RequestStatus.OPTED_OUT;
            exception = new UserOptedOutException(body);
        } else if (httpCode == 404) {
            status = RequestStatus.NOT_FOUND;
            // NotFoundException and TimeOutException are built without the body, but it stays
            // available through getResponseAsString.
            exception = new NotFoundException();
        } else if (httpCode == 429) {
            status = RequestStatus.API_USAGE_EXCEEDED;
            exception = new APIUsageExceededException(body);
        } else if (httpCode == 504) {
            status = RequestStatus.TIME_OUT;
            exception = new TimeOutException();
        } else {
            status = RequestStatus.FAILED;
            // Every remaining code, such as 3xx, 400 or 500, keeps its code and body in the
            // exception.
            exception = new NetworkResponseException(httpCode, body);
        }
    }

    /**
     * The status follows the kind of exception; a plain CyrizoException is FAILED.
     */
    public Result(CyrizoException exception, String body) {
        // A null exception matches none of the instanceof checks below and so also yields FAILED.
        this.exception = exception;
        this.responseAsString = body;
        // The first matching class wins, so a subclass of one of these types takes that type's
        // status.
        if (exception instanceof NotConnectedException) {
            status = RequestStatus.NOT_CONNECTED;
        } else if (exception instanceof UserOptedOutException) {
            status = RequestStatus.OPTED_OUT;
        } else if (exception instanceof NotFoundException) {
            status = RequestStatus.NOT_FOUND;
        } else if (exception instanceof APIUsageExceededException) {
            status = RequestStatus.API_USAGE_EXCEEDED;
        } else if (exception instanceof TimeOutException) {
            status = RequestStatus.TIME_OUT;
        } else {
            status = RequestStatus.FAILED;
        }
    }

    public RequestStatus getStatus() {
        return status;
    }

    public CyrizoException getException() {
        return exception;
    }

    public T getResponse() {
        return response;
    }

    /**
     * Setting the response leaves status and exception unchanged.
     */
    public void setResponse(T response) {
        this.response = response;
    }

    public String getResponseAsString() {
        return responseAsString;
    }
}
