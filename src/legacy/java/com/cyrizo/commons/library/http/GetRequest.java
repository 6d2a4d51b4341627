package com.cyrizo.commons.library.http;

import android.content.Context;

import com.cyrizo.commons.library.FlyingConstants;
import com.cyrizo.commons.library.SharedElements;
import com.cyrizo.commons.library.exceptions.CyrizoDisabledException;
import com.cyrizo.commons.library.logging.LogType;
import com.cyrizo.commons.library.logging.Logger;
import com.cyrizo.commons.library.models.internal.ServerResult;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Get request class... extension of the basic request class
 */
public class GetRequest extends BaseRequest {
    /**
     * Private variable to hold the request url
     */
    private String url;

    /**
     * Held by reference. execute puts X-Authorization into this map, so any non-null map passed in
     * must be mutable.
     */
    private Map<String, String> headers;

    /**
     * Get request without parameters or extra headers
     * @param context app context
     * @param url     get request url
     */
    public GetRequest(Context context, String url) throws UnsupportedEncodingException {
        this(context, url, null, null);
    }


    /**
     * Get request without parameters
     * @param context app context
     * @param url     get request url
     * @param headers extra headers key (tag), value entries in un-encoded un-escaped formats
     */
    public GetRequest(Context context, String url, Map<String, String> headers) throws UnsupportedEncodingException {
        this(context, url, null, headers);
    }


    /**
     * Get request with query parameters
     * @param context app context
     * @param url     get request url
     * @param formParams form parameters key (Value), value entries in un-encoded un-escaped formats
     * @param headers extra headers key (tag), value entries in un-encoded un-escaped formats
     */
    public GetRequest(Context context, String url, Map<String, ArrayList<String>> formParams, Map<String, String> headers) throws UnsupportedEncodingException {
        super(context, false);
        this.headers = headers;
        Logger.instance(FlyingConstants.IS_DEBUG)._LOG("Cyrizo_Network", "Get - Url: " + url, LogType.DEBUG);

        // Builds the query string in the map's iteration order. For example, {"q": ["a b", "c"]}
        // gives url?q=a+b&q=c. Values under a null or empty key are appended raw, without
        // encoding. Keys are never encoded.
        if ((formParams != null) && (formParams.size() > 0)) {
            url = url + "?";
            for (Iterator<Map.Entry<String, ArrayList<String>>> iterator = formParams.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, ArrayList<String>> entry = iterator.next();
                for (String val : entry.getValue()) {
                    if ((entry.getKey() == null) || (entry.getKey().length() == 0)) {
                        url = url + val;
                    } else {
                        url = url + entry.getKey() + "=" + URLEncoder.encode(val, "UTF-8");
                    }
                    url = url + "&";
                }
            }
            // Drops the trailing "&". If every value list was empty, this drops the "?" instead
            // and leaves the url unchanged.
            url = url.substring(0, url.length() - 1);
        }
        configure(context, url, headers);
    }

    /**
     * Method to configure the class variables
     */
    private void configure(Context context, final String url, Map<String, String> headers) {
        this.url = url;
        this.headers = headers;

        Request.Builder builder = setupRequest(context, url);

        if (headers != null) {
            for (Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, String> entry = it.next();
                builder.addHeader(entry.getKey(), entry.getValue());
                Logger.instance(FlyingConstants.IS_DEBUG)._LOG("Cyrizo_Network",
                        "Get - ( " + entry.getKey() + " )",
                        LogType.DEBUG);
            }
        }
        setRequest(builder.build());
    }

    @Override
    ServerResult execute(Context context) throws IOException, CyrizoDisabledException {
        // The token is read when the request runs, so a JWT saved after construction is used. With
        // null headers, this class adds no X-Authorization header.
        if (headers != null) {
            headers.put("X-Authorization", SharedElements.getSavedJWTToken(context));
        }
        // Rebuilds the request, because the one built in the constructor has no token header.
        configure(context, url, headers);
        return getResponse();
    }
}
