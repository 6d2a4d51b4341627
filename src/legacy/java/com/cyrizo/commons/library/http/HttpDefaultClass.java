package com.cyrizo.commons.library.http;

import android.content.Context;
import android.support.annotation.NonNull;

import com.cyrizo.commons.library.SharedElements;
import com.cyrizo.commons.library.SharedElementsFactory;
import com.cyrizo.commons.library.api.FlyJWT;
import com.cyrizo.commons.library.exceptions.CyrizoDisabledException;
import com.cyrizo.commons.library.exceptions.CyrizoException;
import com.cyrizo.commons.library.exceptions.NotConnectedException;
import com.cyrizo.commons.library.logging.Logger;
import com.cyrizo.commons.library.models.internal.QueryParameters;
import com.cyrizo.commons.library.models.internal.Result;
import com.cyrizo.commons.library.utils.Utilities;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

/**
 * Description: Handle all HTTP requests
 */
@SuppressWarnings("unused")
public class HttpDefaultClass<T> {
    private final static String TAG_NETWORK = "Network";

    private OkHttpClient client;
    private Context context;
    private SharedElements sharedElements;
    private boolean shouldRefreshJWT;
    private int timeout = 0;

    private Request request;

    public HttpDefaultClass(Builder builder) {
        this.context = builder.mContext;
        this.shouldRefreshJWT = builder.mShouldRefreshJWT;
        // Built once here, so the headers, including X-Authorization, are fixed as setupRequest
        // set them; the retry after a token refresh replaces only X-Authorization.
        this.request = builder.mRequest.build();
        // Read once from the shared holder; a later HttpHelper.setClient does not affect this
        // instance.
        this.client = HttpHelper.getClient().getClient();
        this.sharedElements = SharedElementsFactory.INSTANCE.get(this.context);

        // Every verb method on Builder constructs an instance, so each request is logged as soon
        // as it is built, before it is sent.
        printHttpRequest();
    }

    private void printHttpRequest() {
        String body = "";

        Logger.appendTag(TAG_NETWORK).d("Request URL - " + request.url().toString());

        // Get request headers
        Headers headers = request.headers();
        Set<String> headersName = headers.names();

        // Printing the request headers, keeping the JWT out of the log
        for (String headerName : headersName) {
            // Header names are compared ignoring case, so any spelling of X-Authorization is
            // masked in the log.
            String headerValue = "X-Authorization".equalsIgnoreCase(headerName)
                    ? "***" : headers.get(headerName);
            Logger.appendTag(TAG_NETWORK).d("Request Header - (" + headerName + " = " + headerValue + ")");
        }

        // Printing the request body
        try {
            if (request.body() != null) {
                final Buffer buffer = new Buffer();
                final Request copy = request.newBuilder().build();
                // The body is written to an in-memory buffer only to log it; an IOException here
                // skips the body log and nothing else.
                copy.body().writeTo(buffer);
                body = buffer.readUtf8();
                Logger.appendTag(TAG_NETWORK).d("Request Body - " + body);
            }
        } catch (IOException ex) {
            // The body could not be read, so it is not logged
        }
    }

    Request getRequest() {
        return this.request;
    }

    /**
     * Returns a Result with the HTTP code and body text. A 503 throws instead. A 401 on a
     * refreshing request triggers at most one token refresh and resend. A socket timeout becomes
     * 504 and another SocketException becomes 500. Any other IOException reaches the caller.
     */
    public Result<T> getResponse() throws IOException, CyrizoDisabledException {
        try {
            long timeStart = System.currentTimeMillis();
            Response response = client.newCall(request).execute();
            int responseCode = response.code();
            long timeEnd = System.currentTimeMillis();
            String result = null;
            String jwtToken = null;
            // Elapsed wall-clock time in milliseconds, covering only execute(), not reading the
            // body.
            Logger.appendTag(TAG_NETWORK).d("Response - Time to Process Request: " + (timeEnd - timeStart));
            Logger.appendTag(TAG_NETWORK).d("Response Code: " + responseCode);

            if (response.body() != null){
                // Read before the status checks below, so a 503 or 401 body is still logged.
                result = response.body().string();
                Logger.appendTag(TAG_NETWORK).d("Response - Result: " + result);
            }

            if (responseCode == 503) {
                throw new CyrizoDisabledException("Cyrizo is currently not available");
            }

            // Requests built with shouldRefreshJWT false, meant for the JWT API calls themselves,
            // never refresh; their 401 is returned as a plain Result.
            if (responseCode == 401 && shouldRefreshJWT) { // Token Expired
                // Limiting the max number of timeouts to '1'
                if (timeout < 1) {
                    timeout++;
                    try {
                        FlyJWT jwt = FlyJWT.Companion.get(context);
                        final Result refreshResult = jwt.refresh();
                        if (refreshResult.getStatus() == RequestStatus.COMPLETED) {
                            request = request.newBuilder().header("X-Authorization", sharedElements.getSavedJWTToken()).build();
                            return getResponse();
                        } else if (refreshResult.getException() instanceof NotConnectedException) {
                            // A refresh that failed for lack of connection is reported as 401 with
                            // the exception's message, not as the refresh Result itself.
                            return new Result<>(401, refreshResult.getException().getMessage());
                        } else return refreshResult;
                    } catch (CyrizoException e) {
                        Logger.exception("CyrizoHttpRequest.getResponse", e);
                        return new Result<>(500, e.getMessage());
                    }
                }
            }

            Headers responseHeaders = response.headers();
            // Any non-empty X-Authorization in a response replaces the stored JWT; a missing or
            // empty header leaves the stored one as it is.
            jwtToken = responseHeaders.get("X-Authorization");

            if (jwtToken != null && jwtToken.length() > 0) {
                sharedElements.setJWTToken(jwtToken);
                Logger.appendTag(TAG_NETWORK).d("Jwt from Response Headers[X-Authorization] is saved in sharedElements.");
            }

            return new Result<>(responseCode, result);
        } catch (SocketTimeoutException ste) {
            return new Result<>(504, "Request Timed Out");
        } catch (SocketException se) {
            return new Result<>(500, "Socket Exception");
        }
    }

    public static class Builder {
        private Request.Builder mRequest;
        private Context mContext;
        private String mUrl;
        private boolean mShouldRefreshJWT;

        /**
         * Used for a request that does not require any queries
         *
         * @param context          context
         * @param shouldRefreshJWT true for the requests other than JWT API requests otherwise false
         * @param endPoint         End points w/o queries
         */
        public Builder(Context context, boolean shouldRefreshJWT, String endPoint) {
            this.mContext = context;
            this.mShouldRefreshJWT = shouldRefreshJWT;
            // The endpoint is appended to the gateway URL as is, with no separator added.
            this.mUrl = SharedElementsFactory.INSTANCE.get(context).getGatewayURL() + endPoint;
            this.mRequest = new Request.Builder();
        }

        /**
         * Used for a request that uses our general query builder framework
         *
         * @param context          context
         * @param shouldRefreshJWT true for the requests other than JWT API requests otherwise false
         * @param endPoint         End points w/o queries
         * @param queryParams      generic query parameters
         */
        public Builder(Context context, boolean shouldRefreshJWT, String endPoint, QueryParameters queryParams) {
            this.mContext = context;
            this.mShouldRefreshJWT = shouldRefreshJWT;
            String url = SharedElementsFactory.INSTANCE.get(context).getGatewayURL() + endPoint;
            this.mRequest = new Request.Builder();

            // Keys are not encoded, values are. A null or empty key appends its values raw. Every
            // value of a key becomes its own pair. Example: {"a": ["x y", "z"]} gives
            // "?a=x+y&a=z".
            if (queryParams != null && queryParams.getQueryParams() != null &&
                    queryParams.getQueryParams().size() > 0) {
                url += "?";
                StringBuilder urlBuilder = new StringBuilder(url);

                for (Map.Entry<String, ArrayList<String>> entries : queryParams.getQueryParams().entrySet()) {
                    for (String entry : entries.getValue()) {
                        if (entries.getKey() == null || entries.getKey().length() == 0) {
                            urlBuilder.append(entry);
                        } else {
                            try {
                                urlBuilder.append(entries.getKey()).append("=").append(URLEncoder.encode(entry, "UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                urlBuilder.append(entries.getKey()).append("=").append(entry);
                            }
                        }
                        urlBuilder.append("&");
                    }
                }

                url = urlBuilder.toString();
                // Drops the trailing "&". If every value list was empty, it drops the lone "?"
                // instead, leaving the bare URL.
                url = url.substring(0, url.length() - 1);
            }

            this.mUrl = url;
        }

        /**
         * Used for a request that uses old query builder framework
         *
         * @param context          context
         * @param shouldRefreshJWT true for the requests other than JWT API requests otherwise false
         * @param endPoint         End points w/o queries
         * @param queryParams      Hashmap of query parameters
         */
        public Builder(Context context, boolean shouldRefreshJWT, String endPoint, Map<String, String> queryParams) {
            this.mContext = context;
            this.mShouldRefreshJWT = shouldRefreshJWT;
            String url = SharedElementsFactory.INSTANCE.get(context).getGatewayURL() + endPoint;
            this.mRequest = new Request.Builder();

            // The gateway URL plus endpoint must parse as an http or https URL, because
            // HttpUrl.parse returns null otherwise. addQueryParameter encodes both keys and
            // values.
            HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
            if (queryParams != null) {
                for (Map.Entry<String, String> entry : queryParams.entrySet()) {
                    urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
                }
            }
            this.mUrl = urlBuilder.build().toString();
        }

        /**
         * Used for a single request with a series of HTTP headers
         *
         * @param headers Headers
         * @return Http Builder object with a series of headers
         */
        public Builder addHeaders(@NonNull HashMap<String, String> headers) {
            if (headers != null && headers.size() > 0) {
                // Each header replaces any earlier one of the same name. Note that the verb
                // methods run setupRequest afterwards, which overwrites X-User-Agent, Accept,
                // Content-Type, Accept-Language and, when a token is stored, X-Authorization.
                headers(headers);
            }
            return this;
        }

        /**
         * Used for a single request with a header
         *
         * @param key   Header key
         * @param value Header value
         * @return Http Builder object with a header
         */
        public Builder addHeader(String key, String value) {
            HashMap<String, String> listOfHeaders = new HashMap<>();
            listOfHeaders.put(key, value);
            headers(listOfHeaders);
            return this;
        }

        /**
         * Submits a DELETE request for a http builder object
         *
         * @return A new instance of HttpDefaultClass for DELETE request
         */
        public HttpDefaultClass delete() {
            setupRequest();
            mRequest.delete();
            return new HttpDefaultClass(this);
        }

        /**
         * Submits a DELETE request with content for a http builder object
         *
         * @param json Raw JSON string for DELETE request
         * @return A new instance of HttpDefaultClass for DELETE with content as request
         */
        public HttpDefaultClass delete(String json) {
            setupRequest();
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
            mRequest.delete(requestBody);
            return new HttpDefaultClass(this);
        }

        /**
         * Submits a GET request for a http builder object
         *
         * @return A new instance of HttpDefaultClass for GET request
         */
        public HttpDefaultClass get() {
            setupRequest();
            mRequest.get();
            return new HttpDefaultClass(this);
        }

        /**
         * Submits a POST request with a request body for a http builder object
         *
         * @param requestBody {@link RequestBody} as request body for POST request
         * @return A new instance of HttpDefaultClass for POST request
         */
        public HttpDefaultClass post(RequestBody requestBody) {
            setupRequest();
            mRequest.post(requestBody);
            return new HttpDefaultClass(this);
        }

        /**
         * Submits a POST request with a request body for a http builder object
         *
         * @param json Raw JSON string as request body for POST request
         * @return A new instance of HttpDefaultClass for POST request
         */
        public HttpDefaultClass post(String json) {
            setupRequest();
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
            mRequest.post(requestBody);
            return new HttpDefaultClass(this);
        }

        /**
         * Handles x-www-form-urlencoded POST requests
         *
         * @param formParams List of Hashmap for each form param
         * @return A new instance of HttpDefaultClass for POST request
         */
        public HttpDefaultClass post(HashMap<String, String> formParams) {
            setupRequest();
            FormBody.Builder formBody = new FormBody.Builder();

            // Removes every entry while reading, so the caller's map is empty after this call.
            Iterator iterator = formParams.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> pair = (Map.Entry) iterator.next();
                formBody.add(pair.getKey(), pair.getValue());
                iterator.remove();
            }

            mRequest.post(formBody.build());
            return new HttpDefaultClass(this);
        }

        /**
         * Submits a PUT request with request body for a http builder object
         *
         * @param requestBody {@link RequestBody} as request body for PUT request
         * @return A new instance of HttpDefaultClass for PUT request
         */
        public HttpDefaultClass put(RequestBody requestBody) {
            setupRequest();
            mRequest.put(requestBody);
            return new HttpDefaultClass(this);
        }

        /**
         * Submits a PUT request with request body for a http builder object
         *
         * @param json Raw string (JSON) as request body for PUT request
         * @return A new instance of HttpDefaultClass for PUT request
         */
        public HttpDefaultClass put(String json) {
            setupRequest();
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
            mRequest.put(requestBody);
            return new HttpDefaultClass(this);
        }

        /**
         * Setup the request before submitting a request
         */
        private void setupRequest() {
            // Locks on this Builder, so it is serialized only against other calls on the same
            // Builder.
            synchronized (this) {
                SharedElements sharedElements = SharedElementsFactory.INSTANCE.get(mContext);
                mRequest.url(mUrl)
                        .header("X-User-Agent", Utilities.getUserAgentAsJSON(mContext))
                        .header("Accept", "application/json")
                        .header("Content-Type", "application/json")
                        .header("Accept-Language", "all");

                // Used for every request type except JWT API requests
                String jwtToken = sharedElements.getSavedJWTToken();
                // getSavedJWTToken must not return null. The header is sent only when a non-empty
                // token is stored, so calls made before any token is stored go without it.
                if (jwtToken.length() > 0) mRequest.header("X-Authorization", sharedElements.getSavedJWTToken());
            }
        }

        /**
         * Adds a series of Header key-value pair to a single request
         *
         * @param headers Headers
         */
        private void headers(HashMap<String, String> headers) {
            synchronized (this) {
                if (headers != null) {
                    for (Map.Entry<String, String> entry : headers.entrySet()) {
                        mRequest.header(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
    }
}
