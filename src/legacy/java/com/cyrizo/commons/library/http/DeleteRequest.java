package com.cyrizo.commons.library.http;

import android.content.Context;

import com.cyrizo.commons.library.FlyingConstants;
import com.cyrizo.commons.library.SharedElements;
import com.cyrizo.commons.library.exceptions.CyrizoDisabledException;
import com.cyrizo.commons.library.logging.LogType;
import com.cyrizo.commons.library.logging.Logger;
import com.cyrizo.commons.library.models.internal.ServerResult;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Delete request class... extension of the basic request class
 */
public class DeleteRequest extends BaseRequest {
    /**
     * Public constant variable, Content type of the json request
     */
    public static final MediaType CONTENT_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Private variable to hold the request body containing the parameters
     */
    private RequestBody body;

    /**
     * Private variable to hold the request url
     */
    private String url;

    /**
     * Kept so that execute can rebuild the request with the same gzip flag that was passed to the
     * superclass.
     */
    private boolean gzipRequest;

    /**
     * Held by reference, not copied. execute writes X-Authorization into this same map, so a
     * caller passing headers must pass a mutable map.
     */
    private Map<String, String> headers;

    /**
     * Delete request without a body or extra headers
     *
     * @param context app context
     * @param url     delete request url
     */
    public DeleteRequest(Context context, String url) {
        this(context, false, url, null);
    }

    /**
     * Delete request without a body
     *
     * @param context app context
     * @param url     delete request url
     * @param headers extra headers key (tag), value entries in un-encoded un-escaped formats
     */
    public DeleteRequest(Context context, String url, Map<String, String> headers) {
        this(context, false, url, headers);
    }

    /**
     * Delete request without a body
     *
     * @param context app context
     * @param url     delete request url
     * @param headers extra headers key (tag), value entries in un-encoded un-escaped formats
     */
    public DeleteRequest(Context context, boolean gzipRequest, String url, Map<String, String> headers) {
        super(context, gzipRequest);
        Logger.instance(FlyingConstants.IS_DEBUG)._LOG("Cyrizo_Network", "Delete - Url: " + url, LogType.DEBUG);
        configure(context, url, null, gzipRequest, headers);
    }

    /**
     * Delete request with a body; the body is only sent when both it and its media type are set
     *
     * @param context app context
     * @param url     delete request url
     * @param json    delete request body parameters
     * @param mediaType media type of the body
     * @param headers extra headers key (tag), value entries in un-encoded un-escaped formats
     */
    public DeleteRequest(Context context, boolean gzipRequest, String url, String json,
                         MediaType mediaType, Map<String, String> headers) {
        super(context, gzipRequest);
        Logger.instance(FlyingConstants.IS_DEBUG)._LOG("Cyrizo_Network", "Delete - Url: " + url, LogType.DEBUG);
        Logger.instance(FlyingConstants.IS_DEBUG)._LOG("Cyrizo_Network", "Delete - ( " + json + ")", LogType.DEBUG);
        // A body is attached only when both json and mediaType are non-null. If either is null,
        // the other is ignored and the DELETE carries no JSON body.
        if ((json == null) || (mediaType == null)) {
            configure(context, url, null, gzipRequest, headers);
        } else {
            configure(context, url, RequestBody.create(mediaType, json), gzipRequest, headers);
        }
    }

    /**
     * Method to configure the class variables
     */
    private void configure(Context context, final String url, final RequestBody body, boolean gzipRequest, Map<String, String> headers) {
        this.url = url;
        this.body = body;
        this.gzipRequest = gzipRequest;
        this.headers = headers;

        // The request is built here once from the given values. execute calls this method again so
        // that the built request picks up the current header map.
        Request.Builder builder = setupRequest(context, url);
        if (body != null) {
            builder.delete(body);
        } else {
            builder.delete();
        }

        // Header values are sent as given. Only the keys go to the debug log.
        if (headers != null) {
            for (Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, String> entry = it.next();
                builder.addHeader(entry.getKey(), entry.getValue());
                Logger.instance(FlyingConstants.IS_DEBUG)._LOG("Cyrizo_Network",
                        "Delete - ( " + entry.getKey() + " )",
                        LogType.DEBUG);
            }
        }
        setRequest(builder.build());
    }

    /**
     * Method to execute a delete request
     */
    @Override
    ServerResult execute(Context context) throws IOException, CyrizoDisabledException {
        // The token is read at execution time, not at construction, so a JWT saved after this
        // request was created is still sent. When headers is null, this class adds no
        // X-Authorization header.
        if (headers != null) {
            headers.put("X-Authorization", SharedElements.getSavedJWTToken(context));
        }
        // The request built in the constructor lacks the token header, so it is rebuilt from the
        // stored url, body, gzip flag and headers before sending.
        configure(context, url, body, gzipRequest, headers);
        return getResponse();
    }
}
