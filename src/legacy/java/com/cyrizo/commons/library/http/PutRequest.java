/*
 * Builds OkHttp PUT requests with a url-encoded form body, a JSON body, or a multipart form with
 * optional text fields and one image file. The constructors validate their arguments, build the
 * body and call configure. configure records url, body, gzip flag and headers, then sets a PUT
 * request built from a fresh builder. execute inserts the saved JWT into the stored headers map
 * and calls configure again, so the request that getResponse sends carries the token current at
 * that moment.
 */
package com.cyrizo.commons.library.http;

import android.content.Context;
import android.support.annotation.NonNull;

import com.cyrizo.commons.library.FlyingConstants;
import com.cyrizo.commons.library.SharedElements;
import com.cyrizo.commons.library.exceptions.CyrizoDisabledException;
import com.cyrizo.commons.library.exceptions.InvalidCyrizoRequestException;
import com.cyrizo.commons.library.logging.LogType;
import com.cyrizo.commons.library.logging.Logger;
import com.cyrizo.commons.library.models.internal.ServerResult;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Put request class... extension of the basic request class
 */
public class PutRequest extends BaseRequest {
    /**
     * Private variable to hold the request body containing the parameters
     */
    private RequestBody body;

    /**
     * Private variable to hold the request url
     */
    private String url;

    /**
     * Stored so that the rebuild in execute uses the same gzip setting as the constructor.
     */
    private boolean gzipRequest;

    /**
     * The caller's own map; execute adds X-Authorization to it in place, so the caller's map is
     * changed.
     */
    private Map<String, String> headers;

    /**
     * Constructs Http put request with form parameters
     * @param context app context
     * @param url put request url
     * @param formParams put request form parameters key (Value), value entries in un-encoded un-escaped formats
     * @param headers extra headers key (tag), value entries in un-encoded un-escaped formats
     */
    public PutRequest(@NonNull Context context, boolean gzipRequest, @NonNull String url,  Map<String, String> formParams, Map<String, String> headers) throws InvalidCyrizoRequestException {
        super(context, gzipRequest);
        Logger.instance(FlyingConstants.IS_DEBUG)._LOG("Cyrizo_Network", "Put - Url: " + url, LogType.DEBUG);
        // @NonNull is not checked at runtime. A null url or context ends here as
        // InvalidCyrizoRequestException, after the url has already been logged.
        if ((url != null) && (context != null)) {
            FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
            // Null and empty maps both fall through to the else branch, so the form never ends up
            // with zero pairs.
            if ((formParams != null) && (formParams.size() > 0)) {
                for (Iterator<Map.Entry<String, String>> iterator = formParams.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry<String, String> entry = iterator.next();
                    Logger.instance(FlyingConstants.IS_DEBUG)._LOG("Cyrizo_Network", "Put - ( " + entry.getKey() + " , " + entry.getValue() + " )" + url,
                            LogType.DEBUG);
                    formEncodingBuilder.add(entry.getKey(), entry.getValue());
                }
            } else {
                // Without parameters, the body becomes one pair whose name and value are both
                // empty strings.
                formEncodingBuilder.add("", "");
            }
            configure(context, url, formEncodingBuilder.build(), gzipRequest, headers);
        }
        else
        {
            throw new InvalidCyrizoRequestException("This request is not valid as a non-null variable was entered as null");
        }
    }


    /**
     * Both log lines run before the null check, so a null json is logged as the text null just
     * before InvalidCyrizoRequestException is thrown.
     */
    public PutRequest(@NonNull Context context, boolean gzipRequest, @NonNull String url, @NonNull String json, Map<String, String> headers) throws InvalidCyrizoRequestException {
        super(context, gzipRequest);
        Logger.instance(FlyingConstants.IS_DEBUG)._LOG("Cyrizo_Network", "Put - Url: " + url, LogType.DEBUG);
        Logger.instance(FlyingConstants.IS_DEBUG)._LOG("Cyrizo_Network", "Put - ( " +json + ")", LogType.DEBUG);
        if ((url != null) && (context != null) && (json != null)) {
            configure(context, url, RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json), gzipRequest, headers);
        }
        else
        {
            throw new InvalidCyrizoRequestException("This request is not valid as a non-null variable was entered as null");
        }
    }

    /**
     * Here the image parameter name, file name and bytes are required and formParams are optional;
     * a missing required value throws InvalidCyrizoRequestException after the url is logged.
     */
    public PutRequest(@NonNull Context context, boolean gzipRequest, @NonNull String url, Map<String, String> formParams,  Map<String, String> headers, @NonNull String imageFileParam, @NonNull String imageFileName, @NonNull byte[] image_data) throws InvalidCyrizoRequestException {
        super(context, gzipRequest);
        Logger.instance(FlyingConstants.IS_DEBUG)._LOG("Cyrizo_Network", "Put - Url: " + url, LogType.DEBUG);
        if ((url != null) && (context != null) && (imageFileName != null) && (imageFileParam != null) && (image_data != null)) {
            MultipartBuilder formBuilder = new MultipartBuilder();
            // Each entry becomes a separate text part, and its value is written to the debug log.
            if ((formParams != null) && (formParams.size() > 0)) {
                for (Iterator<Map.Entry<String, String>> iterator = formParams.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry<String, String> entry = iterator.next();
                    Logger.instance(FlyingConstants.IS_DEBUG)._LOG("Cyrizo_Network", "Put - ( " + entry.getKey() + " , " + entry.getValue() + " )" + url,
                            LogType.DEBUG);
                    formBuilder.addFormDataPart(entry.getKey(), entry.getValue());
                }
            }

            if (imageFileParam != null && imageFileName != null && image_data != null) {
                    // The part is always typed image/png, whatever the byte content is.
                    formBuilder.addFormDataPart(imageFileParam, imageFileName, RequestBody.create(MediaType.parse("image/png"), image_data));
            }
            // FORM makes the body multipart/form-data; the image part guarantees it has at least
            // one part.
            configure(context, url, formBuilder.type(MultipartBuilder.FORM).build(), gzipRequest, headers);
        }
        else
        {
            throw new InvalidCyrizoRequestException("This request is not valid as a non-null variable was entered as null");
        }
    }

    private void configure(Context context, final String url, final RequestBody body, boolean gzipRequest, Map<String, String> headers){
        this.url = url;
        this.body = body;
        this.gzipRequest = gzipRequest;
        this.headers = headers;

        // A new builder on every call means the rebuild in execute does not duplicate headers from
        // the constructor's build.
        Request.Builder builder = setupRequest(context, url);
        builder.put(body);

        // Only header names are logged, each followed by the url.
        if (headers != null){
            for (Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, String> entry = it.next();
                builder.addHeader(entry.getKey(), entry.getValue());
                Logger.instance(FlyingConstants.IS_DEBUG)._LOG("Cyrizo_Network",
                        "Put - ( " + entry.getKey() + " )" + url,
                        LogType.DEBUG);
            }
        }
        setRequest(builder.build());
    }

    @Override
    ServerResult execute(Context context) throws IOException, CyrizoDisabledException {
        // With a null map no X-Authorization is added by this code; otherwise put overwrites any
        // previous token, so the map holds one entry with the latest saved token.
        if (headers != null) {
            headers.put("X-Authorization", SharedElements.getSavedJWTToken(context));
        }
        // The rebuild is needed because the constructor's request was built before the token was
        // in the map.
        configure(context, url, body, gzipRequest, headers);
        return getResponse();
    }
}
