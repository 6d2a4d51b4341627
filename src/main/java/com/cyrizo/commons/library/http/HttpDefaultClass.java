/*
 * Builds OkHttp requests against the gateway URL, runs them synchronously and keeps the saved JWT
 * in step with requests and responses. A Builder collects the URL, query parameters and headers. A
 * verb method such as get or post first applies the standard headers and saved token, then sets
 * the method and body, and wraps the builder in an HttpDefaultClass that builds the Request and
 * logs it. getResponse executes the request, swaps in a newer saved token if there is one, saves
 * any token the response returns, and on a 401 refreshes the token and retries. The builder is
 * kept after construction because getResponse may rebuild the request from it.
 */
package com.cyrizo.commons.library.http;

import android.content.Context;

import androidx.annotation.NonNull;

import com.cyrizo.commons.library.SharedElements;
import com.cyrizo.commons.library.SharedElementsFactory;
import com.cyrizo.commons.library.api.FlyJWT;
import com.cyrizo.commons.library.api.ScopeOfficer;
import com.cyrizo.commons.library.exceptions.CyrizoDisabledException;
import com.cyrizo.commons.library.exceptions.CyrizoException;
import com.cyrizo.commons.library.exceptions.NotConnectedException;
import com.cyrizo.commons.library.logging.Logger;
import com.cyrizo.commons.library.models.internal.QueryParameters;
import com.cyrizo.commons.library.models.internal.Result;
import com.cyrizo.commons.library.utils.Utilities;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

public class HttpDefaultClass<T> {
    private static final String TAG_NETWORK = "Network";
    private Context context;
    private boolean shouldRefreshJWT;
    private Request request;
    private OkHttpClient client;
    private SharedElements sharedElements;
    /**
     * Counts token refreshes across the recursive retries in getResponse. It starts at zero for
     * each instance and is never reset, so one instance refreshes at most three times.
     */
    private int refreshAttempts;
    private Builder mBuilder;

    public HttpDefaultClass(Builder builder) {
        this.context = builder.mContext;
        this.shouldRefreshJWT = builder.mShouldRefreshJWT;
        this.request = builder.mRequest.build();
        this.client = HttpHelper.getClient().getClient();
        this.sharedElements = SharedElementsFactory.INSTANCE.get(context);
        this.mBuilder = builder;
        // Logging happens at construction, so the log shows the request as first built, before
        // getResponse may replace its token.
        printHttpRequest();
    }

    private void printHttpRequest() {
        Logger.appendTag(TAG_NETWORK).d("Request URL - " + request.url().toString());
        Headers headers = request.headers();
        Set<String> headersName = headers.names();
        for (String headerName : headersName) {
            // The JWT is a credential and is not written to the log
            String headerValue = "X-Authorization".equalsIgnoreCase(headerName) ? "***" : headers.get(headerName);
            Logger.appendTag(TAG_NETWORK).d("Request Header - (" + headerName + " = " + headerValue + ")");
        }
        if (request.body() != null) {
            try {
                final Buffer buffer = new Buffer();
                final Request copy = request.newBuilder().build();
                // Writing the body into an okio Buffer is how its text is read for the log. An
                // IOException here only skips the body line.
                copy.body().writeTo(buffer);
                String body = buffer.readUtf8();
                Logger.appendTag(TAG_NETWORK).d("Request Body - " + body);
            } catch (IOException e) {
                // Well, you can't print
            }
        }
    }

    Request getRequest() {
        return request;
    }

    public Result<T> getResponse() throws IOException, CyrizoDisabledException {
        long timeStart = System.currentTimeMillis();
        try {
            // Null when the request was built while no token was saved.
            String requestJWT = request.header("X-Authorization");
            Request requestToCall = request;
            // Example: the request was built with token A and token B is saved by now. The
            // X-Authorization header on the kept builder is replaced with B and the request is
            // rebuilt. An empty saved token leaves the request unchanged.
            if (!sharedElements.getSavedJWTToken().equals(requestJWT) && !sharedElements.getSavedJWTToken().isEmpty()) {
                mBuilder.mRequest.removeHeader("X-Authorization").addHeader("X-Authorization", sharedElements.getSavedJWTToken());
                requestToCall = mBuilder.mRequest.build();
            }
            // execute blocks the calling thread until the response arrives, so getResponse cannot
            // run on Android's main thread.
            Response response = client.newCall(requestToCall).execute();
            int statusCode = response.code();
            Logger.appendTag(TAG_NETWORK).d("Response - Time to Process Request: " + (System.currentTimeMillis() - timeStart));
            Logger.appendTag(TAG_NETWORK).d("Response Code: " + statusCode);
            String messageBody = null;
            if (response.body() != null) {
                // A response body can be read only once, so its text is kept here for both the log
                // and the returned Result.
                messageBody = response.body().string();
                Logger.appendTag(TAG_NETWORK).d("Response - Result: " + messageBody);
            }

            // 503 is raised as CyrizoDisabledException rather than returned as a result.
            if (statusCode == HttpURLConnection.HTTP_UNAVAILABLE) {
                throw new CyrizoDisabledException("Cyrizo is currently not available");
            } else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED && shouldRefreshJWT && refreshAttempts < 3) {
                // Example: three 401 responses in a row lead to three refreshes. A fourth 401
                // falls through to the final branch and is returned as a plain result with status
                // 401.
                refreshAttempts += 1;
                try {
                    FlyJWT jwt = FlyJWT.Companion.get(context);
                    Result refreshResult = jwt.refresh();

                    if (refreshResult.getStatus() == RequestStatus.COMPLETED) {
                        // Retries the whole method. The token check at the top then uses the saved
                        // token if it differs from the one in the request.
                        return getResponse();
                    } else {
                        if (refreshResult.getException() instanceof NotConnectedException) {
                            // A not-connected failure clears the SDK data on a separate single
                            // thread, which shuts down after that one task, and reports the
                            // disconnect. The caller receives the 401 status with the refresh
                            // error's message.
                            ExecutorService clearer = Executors.newSingleThreadExecutor();
                            clearer.execute(() -> Utilities.clearSDKData(context, null));
                            clearer.shutdown();
                            ScopeOfficer.INSTANCE.onDisconnected(context);
                            return new Result<>(statusCode, refreshResult.getException().getMessage());
                        } else {
                            // Any other unfinished refresh result is passed back to the caller
                            // unchanged.
                            return refreshResult;
                        }
                    }
                } catch (CyrizoException e) {
                    Logger.exception("CyrizoHttpRequest.getResponse", e);
                    // A CyrizoException thrown during the refresh becomes a 500 result instead of
                    // propagating.
                    return new Result<>(HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage());
                }
            } else {

                Headers responseHeaders = response.headers();
                // Any response that is not retried may carry a new token. A non-empty one replaces
                // the saved token for later requests.
                String jwtTokenValue = responseHeaders.get("X-Authorization");
                if (jwtTokenValue != null && jwtTokenValue.length() > 0) {
                    sharedElements.setJWTToken(jwtTokenValue);
                    Logger.appendTag(TAG_NETWORK).d("Jwt from Response Headers[X-Authorization] is saved in sharedElements.");
                }

                return new Result<>(statusCode, messageBody);

            }

        } catch (SocketTimeoutException exception) {
            // Timeouts and socket errors become results with status 504 and 500. Other
            // IOExceptions propagate to the caller.
            return new Result<>(HttpURLConnection.HTTP_GATEWAY_TIMEOUT, "Request Timed Out");
        } catch (SocketException exception) {
            return new Result<>(HttpURLConnection.HTTP_INTERNAL_ERROR, "Socket Exception");
        }
    }

    public static class Builder {
        private Context mContext;
        private boolean mShouldRefreshJWT;
        private String mUrl;
        private Request.Builder mRequest;

        /**
         * The endpoint is appended to the gateway URL as given, with no separator added.
         */
        public Builder(Context context, boolean shouldRefreshJWT, String endpoint) {
            this.mContext = context;
            this.mShouldRefreshJWT = shouldRefreshJWT;
            this.mUrl = SharedElementsFactory.INSTANCE.get(context).getGatewayURL() + endpoint;
            this.mRequest = new Request.Builder();
        }

        public Builder(Context context, boolean shouldRefreshJWT, String endpoint, QueryParameters queryParams) {
            this.mContext = context;
            this.mShouldRefreshJWT = shouldRefreshJWT;
            String url = SharedElementsFactory.INSTANCE.get(context).getGatewayURL() + endpoint;
            this.mRequest = new Request.Builder();

            // Null or empty parameters leave the URL without a "?".
            if (queryParams != null && queryParams.getQueryParams() != null && queryParams.getQueryParams().size() > 0) {
                url = url + "?";
                StringBuilder urlBuilder = new StringBuilder(url);
                for (Map.Entry<String, ArrayList<String>> entries : queryParams.getQueryParams().entrySet()) {
                    for (String entry : entries.getValue()) {
                        // A parameter with a null or empty key contributes its value as given,
                        // with no encoding and no "=".
                        if (entries.getKey() == null || entries.getKey().length() == 0) {
                            urlBuilder.append(entry);
                        } else {
                            try {
                                // Example: key "q" with values "a b" and "c" appends "q=a+b&q=c&".
                                // The trailing "&" is cut off after the loop.
                                urlBuilder.append(entries.getKey()).append("=").append(URLEncoder.encode(entry, "UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                urlBuilder.append(entries.getKey()).append("=").append(entry);
                            }
                        }
                        urlBuilder.append("&");
                    }
                }
                url = urlBuilder.toString();
                url = url.substring(0, url.length() - 1);
            }


            this.mUrl = url;
        }

        public Builder(Context context, boolean shouldRefreshJWT, String endpoint, Map<String, String> queryParams) {
            this.mContext = context;
            this.mShouldRefreshJWT = shouldRefreshJWT;
            String url = SharedElementsFactory.INSTANCE.get(context).getGatewayURL() + endpoint;
            this.mRequest = new Request.Builder();

            // In this form, OkHttp's HttpUrl builder encodes each key and value itself.
            HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
            if (queryParams != null)
                for (Map.Entry<String, String> entry : queryParams.entrySet()) {
                    urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
                }
            this.mUrl = urlBuilder.build().toString();
        }

        /**
         * Each header replaces any earlier value with the same name. setupRequest runs later,
         * inside every verb method, so any value given here for X-User-Agent, Accept, Content-Type
         * or Accept-Language is overwritten. X-Authorization is overwritten too when a token is
         * saved.
         */
        public Builder addHeaders(@NonNull HashMap<String, String> headers) {
            if (headers != null && headers.size() > 0)
                headers(headers);
            return this;
        }

        public Builder addHeader(String key, String value) {
            HashMap<String, String> listOfHeaders = new HashMap<>();
            listOfHeaders.put(key, value);
            headers(listOfHeaders);
            return this;
        }

        // DELETE
        public HttpDefaultClass delete() {
            // Every verb method applies the URL and standard headers, sets the method and body,
            // and returns a new HttpDefaultClass built from this builder. Header calls must
            // therefore come before the verb call.
            setupRequest();
            mRequest.delete();
            return new HttpDefaultClass(this);
        }

        public HttpDefaultClass delete(String Json) {
            setupRequest();
            RequestBody requestBody = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"), Json);
            mRequest.delete(requestBody);
            return new HttpDefaultClass(this);
        }

        // GET
        public HttpDefaultClass get() {
            setupRequest();
            mRequest.get();
            return new HttpDefaultClass(this);
        }

        // POST
        public HttpDefaultClass post(RequestBody body) {
            setupRequest();
            mRequest.post(body);
            return new HttpDefaultClass(this);
        }

        public HttpDefaultClass post(String Json) {
            setupRequest();
            RequestBody requestBody = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"), Json);
            mRequest.post(requestBody);
            return new HttpDefaultClass(this);
        }

        public HttpDefaultClass post(HashMap<String, String> formParams) {
            setupRequest();
            FormBody.Builder formBody = new FormBody.Builder();
            // Entries are removed from the caller's map as they are added to the form, so that map
            // is empty afterwards.
            Iterator it = formParams.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> pair = (Map.Entry) it.next();
                formBody.add(pair.getKey(), pair.getValue());
                it.remove();
            }
            mRequest.post(formBody.build());
            return new HttpDefaultClass(this);
        }

        // PUT
        public HttpDefaultClass put(RequestBody body) {
            setupRequest();
            mRequest.put(body);
            return new HttpDefaultClass(this);
        }

        public HttpDefaultClass put(String Json) {
            setupRequest();
            RequestBody requestBody = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"), Json);
            mRequest.put(requestBody);
            return new HttpDefaultClass(this);
        }

        // Begin base configs up
        private void setupRequest() {
            // Synchronized on the builder so that setupRequest and headers do not interleave their
            // changes to the shared Request.Builder.
            synchronized (this) {
                SharedElements sharedElements = SharedElementsFactory.INSTANCE.get(mContext);
                mRequest.url(mUrl)
                        .header("X-User-Agent", Utilities.getUserAgentAsJSON(mContext))
                        .header("Accept", "application/json")
                        .header("Content-Type", "application/json")
                        .header("Accept-Language", "all");

                // With no saved token, no X-Authorization header is set here.
                String jwtToken = sharedElements.getSavedJWTToken();
                if (jwtToken.length() > 0)
                    mRequest.header("X-Authorization", sharedElements.getSavedJWTToken());
            }
        }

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
