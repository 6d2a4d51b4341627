/*
 * Builds OkHttp POST requests with one of three bodies: url-encoded form fields, a JSON string, or
 * a multipart form with optional text fields plus one image file. Each constructor checks its
 * required arguments, builds the body and passes it to configure. configure stores url, body, gzip
 * flag and headers in fields and hands a built request to the inherited setRequest. execute later
 * reads those fields, puts the saved JWT into the headers map and rebuilds the request before
 * getResponse, so the token is read when the call runs, not when the object is made.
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
 * Post request class... extension of the basic request class
 */
public class PostRequest extends BaseRequest {
    /**
     * Private variable to hold the request body containing the parameters
     */
    private RequestBody body;

    /**
     * Private variable to hold the request url
     */
    private String url;

    /**
     * Kept only so that execute can pass the same flag back into configure when it rebuilds the
     * request.
     */
    private boolean gzipRequest;

    /**
     * Holds the caller's map by reference, so the X-Authorization entry that execute writes is
     * visible to the caller; a map that rejects put would throw there.
     */
    private Map<String, String> headers;

    /**
     * Constructs Http post request with form parameters
     * @param context app context
     * @param url post request url
     * @param formParams post request form parameters key (Value), value entries in un-encoded un-escaped formats
     * @param headers extra headers key (tag), value entries in un-encoded un-escaped formats
     */
    public PostRequest(@NonNull Context context, boolean gzipRequest, @NonNull String url,  Map<String, String> formParams, Map<String, String> headers) throws InvalidCyrizoRequestException {
        super(context, gzipRequest);
        // @NonNull is not enforced at runtime. This check turns a null context or url into
        // InvalidCyrizoRequestException, but only after the superclass constructor has already
        // run.
        if ((context != null) && (url != null)) {
            Logger.instance(FlyingConstants.IS_DEBUG)._LOG("Cyrizo_Network", "Post - Url: " + url, LogType.DEBUG);
            FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
            // A null or empty map goes to the else branch, so the form builder always ends up
            // holding at least one pair.
            if ((formParams != null) && (formParams.size() > 0)) {
                for (Iterator<Map.Entry<String, String>> iterator = formParams.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry<String, String> entry = iterator.next();
                    // Names and values are both written to the debug log, with the url appended.
                    Logger.instance(FlyingConstants.IS_DEBUG)._LOG("Cyrizo_Network", "Post - ( " + entry.getKey() + " , " + entry.getValue() + " )" + url,
                            LogType.DEBUG);
                    formEncodingBuilder.add(entry.getKey(), entry.getValue());
                }
            } else {
                // With no parameters, the body holds a single pair whose name and value are both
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
     * Sends json unchanged as an application/json utf-8 body without checking its text; a null
     * json throws InvalidCyrizoRequestException, again only after the superclass constructor has
     * run.
     */
    public PostRequest(@NonNull Context context, boolean gzipRequest, @NonNull String url, @NonNull String json, Map<String, String> headers) throws InvalidCyrizoRequestException {
        super(context, gzipRequest);
        if ((context != null) && (url != null) && (json != null)) {
            Logger.instance(FlyingConstants.IS_DEBUG)._LOG("Cyrizo_Network", "Post - Url: " + url, LogType.DEBUG);
            Logger.instance(FlyingConstants.IS_DEBUG)._LOG("Cyrizo_Network", "Post - ( " +json + ")", LogType.DEBUG);
            configure(context, url, RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json), gzipRequest, headers);
        }
        else
        {
            throw new InvalidCyrizoRequestException("This request is not valid as a non-null variable was entered as null");
        }
    }

    /**
     * Multipart variant: formParams are optional text parts, but the image parameter name, file
     * name and bytes must all be non-null or InvalidCyrizoRequestException is thrown.
     */
    public PostRequest(@NonNull Context context, boolean gzipRequest, @NonNull String url, Map<String, String> formParams,  Map<String, String> headers, @NonNull String imageFileParam, @NonNull String imageFileName, @NonNull byte[] image_data) throws InvalidCyrizoRequestException {
        super(context, gzipRequest);
        if ((context != null) && (url != null) && (imageFileParam != null) && (imageFileName != null) && (image_data != null)) {
            Logger.instance(FlyingConstants.IS_DEBUG)._LOG("Cyrizo_Network", "Post - Url: " + url, LogType.DEBUG);
            MultipartBuilder formBuilder = new MultipartBuilder();
            if ((formParams != null) && (formParams.size() > 0)) {
                for (Iterator<Map.Entry<String, String>> iterator = formParams.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, String> entry = iterator.next();
                    Logger.instance(FlyingConstants.IS_DEBUG)._LOG("Cyrizo_Network", "Post - ( " + entry.getKey() + " , " + entry.getValue() + " )" + url,
                            LogType.DEBUG);
                    formBuilder.addFormDataPart(entry.getKey(), entry.getValue());
                }
            }
                Logger.instance(FlyingConstants.IS_DEBUG)._LOG("Cyrizo_Network", "Post - ( " + imageFileParam +" , " +  imageFileName +" )" + url,
                        LogType.DEBUG);
                // The image part is always labelled image/png whatever the bytes hold; because it
                // is always added, the multipart body never has zero parts.
                formBuilder.addFormDataPart(imageFileParam, imageFileName, RequestBody.create(MediaType.parse("image/png"), image_data));

            // FORM gives the whole body a multipart/form-data content type.
            configure(context, url, formBuilder.type(MultipartBuilder.FORM).build(), gzipRequest, headers);
        }
        else
        {
            throw new InvalidCyrizoRequestException("This request is not valid as a non-null variable was entered as null");
        }
    }

    /**
     * private method to configure the post request
     * @param context app context
     * @param url post request url
     * @param body post request body
     * @param headers extra headers key (tag), value entries in un-encoded un-escaped formats
     */
    private void configure(@NonNull Context context, @NonNull final String url, @NonNull final RequestBody body, boolean gzipRequest, Map<String, String> headers){
        this.url = url;
        this.body = body;
        this.gzipRequest = gzipRequest;
        this.headers = headers;

        // Each call starts from a fresh builder, so when execute calls configure again the earlier
        // request is replaced rather than getting its headers a second time.
        Request.Builder builder = setupRequest(context, url);
        builder.post(body);

        // Headers are added in the map's iteration order, and only their names are logged.
        if (headers != null){
            for (Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, String> entry = it.next();
                builder.addHeader(entry.getKey(), entry.getValue());
                Logger.instance(FlyingConstants.IS_DEBUG)._LOG("Cyrizo_Network",
                        "Post - ( " + entry.getKey() + " )" + url,
                        LogType.DEBUG);
            }
        }
        setRequest(builder.build());
    }

    @Override
    ServerResult execute(Context context) throws IOException, CyrizoDisabledException {
        // Only a non-null map receives the token, so a request built with null headers gets no
        // X-Authorization from this code; put replaces any earlier value, so a second execute
        // keeps one entry with the latest token.
        if (headers != null) {
            headers.put("X-Authorization", SharedElements.getSavedJWTToken(context));
        }
        // The rebuild is required because the request built in the constructor was made before the
        // token was put into the map.
        configure(context, url, body, gzipRequest, headers);
        return getResponse();
    }
}
