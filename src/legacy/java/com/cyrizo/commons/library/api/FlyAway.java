package com.cyrizo.commons.library.api;

import android.content.Context;
import android.support.annotation.NonNull;

import com.cyrizo.commons.library.SharedElementsFactory;
import com.cyrizo.commons.library.deserializations.IDeserializer;
import com.cyrizo.commons.library.exceptions.CyrizoException;
import com.cyrizo.commons.library.exceptions.InvalidCyrizoManagerException;
import com.cyrizo.commons.library.exceptions.InvalidJsonFormatException;
import com.cyrizo.commons.library.exceptions.InvalidParameterException;
import com.cyrizo.commons.library.exceptions.NetworkResponseException;
import com.cyrizo.commons.library.http.HttpDefaultClass;
import com.cyrizo.commons.library.http.RequestStatus;
import com.cyrizo.commons.library.logging.Logger;
import com.cyrizo.commons.library.models.internal.PagedResponse;
import com.cyrizo.commons.library.models.internal.QueryParameters;
import com.cyrizo.commons.library.models.internal.Result;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * <p/>
 * Helper class which provides generic methods to perform GET, POST, PUT or DELETE to
 * Cyrizo API endpoints.
 * <p/>
 */
public class FlyAway {

    /**
     * Suffix added to the logger tag of every message from this class, so all request failures
     * share one filterable tag.
     */
    private static final String TAG_LOGGING = "_Network";

    /**
     * Method which fetches data from given urlEndpoint
     *
     * @param <T>              T which represent the type of PagedResponse response
     * @param mContext         Required, Android framework Context
     * @param urlEndpoint      Required, url of the endpoint to fetch
     * @param queryParams      Optional, query parameters to be appended to the urlEndpoint
     * @param deserializer     Required, IDeserializer used to cast the response if any
     * @param uniqueIdentifier Required uniqueIdentifier used for logging purposes and for the error alert
     * @return Return the result of the request against the endpoint
     * @throws CyrizoException
     */
    public static <T> Result<PagedResponse<T>> get(@NonNull Context mContext, @NonNull String urlEndpoint,
                                                   QueryParameters queryParams,
                                                   @NonNull IDeserializer deserializer, @NonNull String uniqueIdentifier)
            throws CyrizoException,
            InvalidCyrizoManagerException {
        // Passes null headers. Because queryParams has the static type QueryParameters, this
        // resolves to the overload that returns a PagedResponse, not to the one taking a Map and
        // returning an ArrayList.
        return get(mContext, urlEndpoint, null, queryParams, deserializer, uniqueIdentifier);
    }

    /**
     * Method which fetches data from given urlEndpoint with optional headers
     *
     * @param <T>              T which represent the type of PagedResponse response
     * @param context          Required, Android framework Context
     * @param urlEndpoint      Required, url of the endpoint to fetch
     * @param headers          optional, headers
     * @param queryParams      Optional, query parameters to be appended to the urlEndpoint
     * @param deserializer     Required, IDeserializer used to cast the response if any
     * @param uniqueIdentifier Required uniqueIdentifier used for logging purposes and for the error alert
     * @return Return the result of the request against the endpoint
     * @throws CyrizoException
     */
    public static <T> Result<PagedResponse<T>> get(@NonNull Context context, @NonNull String urlEndpoint, HashMap<String, String> headers,
                                                   QueryParameters queryParams, @NonNull
                                                           IDeserializer deserializer, @NonNull String uniqueIdentifier)
            throws CyrizoException, InvalidCyrizoManagerException {
        // Checks run in a fixed order and stop at the first failure, each logging and throwing
        // InvalidParameterException that names the bad argument. The context check must come first
        // because the gateway lookup below reads from it.
        if (context == null) {
            Logger.appendTag(TAG_LOGGING).e("Context is null");
            throw new InvalidParameterException("context", "Null");
        }

        // An empty url is rejected like null; any other non-empty string passes unchecked to the
        // HTTP builder.
        if (urlEndpoint == null || urlEndpoint.length() == 0) {
            Logger.appendTag(TAG_LOGGING).e("Invalid url");
            throw new InvalidParameterException("urlEndpoint", "Null or Empty");
        }

        if (deserializer == null) {
            Logger.appendTag(TAG_LOGGING).e("IDeserializer is null");
            throw new InvalidParameterException("deserializer", "Null");
        }

        if (uniqueIdentifier == null) {
            Logger.appendTag(TAG_LOGGING).e("uniqueIdentifier is null");
            throw new InvalidParameterException("uniqueIdentifier", "Null");
        }
        // Requires a configured gateway before any request is built, so a call made before setup
        // fails with InvalidCyrizoManagerException instead of a network error.
        if (SharedElementsFactory.INSTANCE.get(context).getGatewayURL().isEmpty()) {
            Logger.appendTag(TAG_LOGGING).e("Gateway url appears to be null");
            throw new InvalidCyrizoManagerException("No Cyrizo gateway URL set. You must initialize and configure a CyrizoManager prior to calling Cyrizo APIs.");
        }

        // Initialize the return response result
        Result<PagedResponse<T>> result = null;
        try {
            // The Result is read straight back from getResponse(), so this call does not return
            // until the request has finished.
            result = new HttpDefaultClass.Builder(context, true, urlEndpoint, queryParams)
                    .addHeaders(headers)
                    .get().getResponse();

            // Only a COMPLETED result is deserialized. Any other status except OPTED_OUT is
            // returned untouched, so callers must check getStatus() before reading the response.
            if (result.getStatus() == RequestStatus.COMPLETED) {
                // This cast is checked at run time for the PagedResponse class only, not for T. A
                // deserializer returning another class throws ClassCastException here, and the
                // catch below turns it into a CyrizoException.
                PagedResponse<T> model = (PagedResponse<T>) deserializer.fromJson(result.getResultAsString());

                // If there is not parsing error in the JSON response
                if (model != null) {
                    // The parsed model becomes the response of the same Result object that carries
                    // the status.
                    result.setResponse(model);
                } else {
                    // Return an json format exception
                    Logger.appendTag(TAG_LOGGING).e("There appears to be a parsing error with " + result.getResultAsString());
                    // A null model counts as a parse failure. A new Result holds
                    // InvalidJsonFormatException together with the raw body, so the caller can see
                    // what failed to parse, and nothing is thrown.
                    result = new Result<>(new InvalidJsonFormatException(result.getResultAsString()), result.getResultAsString());
                }

            } else if (result.getStatus() == RequestStatus.OPTED_OUT) {
                // Notify that the user is opted-out
                Logger.appendTag(TAG_LOGGING).i("User appears to be opted-out");
                // An opted-out reply is reported with optedIn false and is then still returned as
                // a normal Result with status OPTED_OUT, not thrown.
                ScopeOfficer.INSTANCE.onOptedStateChange(context, false);
            }

            return result;
        } catch (Exception e) { // Something went wrong with Network or casting, throw the matching exception
            // Every exception raised inside the try lands here and is logged under
            // uniqueIdentifier. That includes exceptions from the deserializer and from the
            // opted-out notification.
            Logger.appendTag(TAG_LOGGING).e(uniqueIdentifier, e);
            if (e instanceof ClassCastException) {
                throw new CyrizoException("Invalid Deserializer for this request: " + deserializer.getClass());
            } else {
                // Anything other than a bad cast is reported as NetworkResponseException,
                // including parse errors thrown by the deserializer. The original cause is kept
                // only in the log.
                throw new NetworkResponseException();
            }
        }
    }

    /**
     * Method which fetches data from given urlEndpoint with optional headers
     *
     * @param <T>                T which represent the type of array response
     * @param context            Required, Android framework Context
     * @param urlEndpoint        Required, url of the endpoint to fetch
     * @param headers            Optional, headers to include in the request (eg. Cookie)
     * @param callerQueryParams  Optional, query parameters to be appended to the urlEndpoint provided by the API caller
     * @param deserializer       Required, IDeserializer used to cast the response if any
     * @param uniqueIdentifier   Required uniqueIdentifier used for logging purposes and for the error alert
     * @return Return the result of the request against the endpoint
     * @throws CyrizoException
     */
    public static <T> Result<ArrayList<T>> get(@NonNull Context context, @NonNull String urlEndpoint, HashMap<String, String> headers,
                                                   Map<String, String> callerQueryParams, @NonNull
                                                           IDeserializer deserializer, @NonNull String uniqueIdentifier)
            throws CyrizoException, InvalidCyrizoManagerException {
        // Same checks, in the same order and with the same exception types, as the paged overload
        // above.
        if (context == null) {
            Logger.appendTag(TAG_LOGGING).e("Context is null");
            throw new InvalidParameterException("context", "Null");
        }

        if (urlEndpoint == null || urlEndpoint.length() == 0) {
            Logger.appendTag(TAG_LOGGING).e("Invalid url");
            throw new InvalidParameterException("urlEndpoint", "Null or Empty");
        }

        if (deserializer == null) {
            Logger.appendTag(TAG_LOGGING).e("IDeserializer is null");
            throw new InvalidParameterException("deserializer", "Null");
        }

        if (uniqueIdentifier == null) {
            Logger.appendTag(TAG_LOGGING).e("uniqueIdentifier is null");
            throw new InvalidParameterException("uniqueIdentifier", "Null");
        }
        if (SharedElementsFactory.INSTANCE.get(context).getGatewayURL().isEmpty()) {
            Logger.appendTag(TAG_LOGGING).e("Gateway url appears to be null");
            throw new InvalidCyrizoManagerException("No Cyrizo gateway URL set. You must initialize and configure a CyrizoManager prior to calling Cyrizo APIs.");
        }

        // Initialize the return response result
        Result<ArrayList<T>> result;
        try {
            // Here the caller's query parameters arrive as a plain Map rather than as
            // QueryParameters.
            result = new HttpDefaultClass.Builder(context, true, urlEndpoint, callerQueryParams)
                    .addHeaders(headers)
                    .get().getResponse();

            if (result.getStatus() == RequestStatus.COMPLETED) {
                // Only the ArrayList class is checked by this cast, because element types are
                // erased. A list of the wrong element type passes here and fails later, where the
                // caller reads an element as T.
                ArrayList<T> model = (ArrayList<T>) deserializer.fromJson(result.getResultAsString());

                // If there is not parsing error in the JSON response
                if (model != null) {
                    result.setResponse(model);
                } else {
                    // Return an json format exception
                    Logger.appendTag(TAG_LOGGING).e("There appears to be a parsing error with " + result.getResultAsString());
                    result = new Result<>(new InvalidJsonFormatException(result.getResultAsString()), result.getResultAsString());
                }

            } else if (result.getStatus() == RequestStatus.OPTED_OUT) {
                // Notify that the user is opted-out
                Logger.appendTag(TAG_LOGGING).i("User appears to be opted-out");
                // Same opted-out handling as the paged overload: notify with false, then return
                // the Result.
                ScopeOfficer.INSTANCE.onOptedStateChange(context, false);
            }

            return result;
        } catch (Exception e) { // Something went wrong with Network or casting, throw the matching exception
            Logger.appendTag(TAG_LOGGING).e(uniqueIdentifier, e);
            if (e instanceof ClassCastException) {
                throw new CyrizoException("Invalid Deserializer for this request: " + deserializer.getClass());
            } else {
                throw new NetworkResponseException();
            }
        }
    }

    /**
     * Method which fetches data from given urlEndpoint
     * <p/>
     *
     * @param <T>              T which represent the type of the response
     * @param context          Required, Android framework Context
     * @param urlEndpoint      Required, url of the endpoint to fetch
     * @param deserializer     IDeserializer used to cast the response
     * @param uniqueIdentifier Required uniqueIdentifier used for logging purposes and for the error alert
     * @param type             Class of T
     * @return Return the result of the request against the endpoint
     * @throws CyrizoException
     */
    public static <T> Result<T> get(@NonNull Context context, @NonNull String urlEndpoint, IDeserializer deserializer,
                                    @NonNull String uniqueIdentifier, Class<T> type)
            throws CyrizoException, InvalidCyrizoManagerException {
        // Delegates with null headers. Passing deserializer and type both null is allowed and
        // returns the raw body unparsed.
        return get(context, urlEndpoint, null, deserializer, uniqueIdentifier, type);
    }

    /**
     * Method which fetches data from given urlEndpoint with optional headers
     * <p/>
     *
     * @param <T>              T which represent the type of the response
     * @param context          Required, Android framework Context
     * @param urlEndpoint      Required, url of the endpoint to fetch
     * @param headers          optional, headers
     * @param deserializer     IDeserializer used to cast the response
     * @param uniqueIdentifier Required uniqueIdentifier used for logging purposes and for the error alert
     * @param type             Class of T
     * @return Return the result of the request against the endpoint
     * @throws CyrizoException
     */
    public static <T> Result<T> get(@NonNull Context context, @NonNull String urlEndpoint, HashMap<String, String> headers,
                                    IDeserializer deserializer, @NonNull String uniqueIdentifier, Class<T> type)
            throws CyrizoException {
        if (context == null) {
            Logger.appendTag(TAG_LOGGING).e("Context is null");
            throw new InvalidParameterException("context", "Null");
        }

        if (urlEndpoint == null || urlEndpoint.length() == 0) {
            Logger.appendTag(TAG_LOGGING).e("Invalid url");
            throw new InvalidParameterException("urlEndpoint", "Null or Empty");
        }

        if (uniqueIdentifier == null) {
            Logger.appendTag(TAG_LOGGING).e("uniqueIdentifier is null");
            throw new InvalidParameterException("uniqueIdentifier", "Null");
        }
        // In this overload the gateway check runs before the deserializer and type check. An
        // unconfigured manager is therefore reported first, even when that pair is also invalid.
        if (SharedElementsFactory.INSTANCE.get(context).getGatewayURL().isEmpty()) {
            Logger.appendTag(TAG_LOGGING).e("Gateway url appears to be null");
            throw new InvalidCyrizoManagerException("No Cyrizo gateway URL set. You must initialize and configure a CyrizoManager prior to calling Cyrizo APIs.");
        }

        // Because && binds tighter than ||, this rejects exactly the case where one of
        // deserializer and type is null. Both set means parse the body; both null means return the
        // raw body. Unlike the list and paged overloads, deserializer alone is not required.
        if (deserializer == null && type != null || (deserializer != null && type == null)) {
            Logger.appendTag(TAG_LOGGING).e("IDeserializer or Type is null");
            throw new InvalidParameterException("deserializer or type", "Null");
        }

        // Initialize the return response result
        Result<T> result = null;
        try {
            result = new HttpDefaultClass.Builder(context, true, urlEndpoint)
                    .addHeaders(headers)
                    .get().getResponse();

            // Testing deserializer is enough, because the check above guarantees that type is
            // non-null whenever deserializer is.
            if (result.getStatus() == RequestStatus.COMPLETED && deserializer != null) {
                // Class.cast throws ClassCastException when the parsed object is not a T. It
                // returns null for null input, so a null parse result reaches the parse-failure
                // branch below.
                T model = type.cast(deserializer.fromJson(result.getResultAsString()));

                // If there is not parsing error in the JSON response
                if (model != null) {
                    result.setResponse(model);
                } else {
                    // Return an json format exception
                    Logger.appendTag(TAG_LOGGING).e("There appears to be a parsing error with " + result.getResultAsString());
                    // Parse failure again yields a new Result holding InvalidJsonFormatException
                    // and the raw body, not an exception.
                    result = new Result<>(new InvalidJsonFormatException(result.getResultAsString()), result.getResultAsString());
                }

            } else if (result.getStatus() == RequestStatus.OPTED_OUT) {
                // Notify that the user is opted-out
                Logger.appendTag(TAG_LOGGING).i("User appears to be opted-out");
                ScopeOfficer.INSTANCE.onOptedStateChange(context, false);
            }

            return result;
        } catch (Exception e) { // Something went wrong with Network or casting, throw the matching exception
            Logger.appendTag(TAG_LOGGING).e(uniqueIdentifier, e);
            if (e instanceof ClassCastException) {
                throw new CyrizoException("Invalid Deserializer for this request: " + deserializer.getClass());
            } else {
                throw new NetworkResponseException();
            }
        }
    }

    /**
     * Method which posts data to given urlEndpoint
     * <p/>
     *
     * @param <T>              T which represent the type of the response
     * @param context          Required, Context
     * @param urlEndpoint      Required, url of the endpoint to post
     * @param json             Optional, json to post to the endpoint, empty if null
     * @param deserializer     Optional, IDeserializer used to cast the response
     * @param uniqueIdentifier Required uniqueIdentifier used for logging purposes and for the error alert
     * @param type             Optional Class<T>, used for casting
     * @return Response as type T
     * @throws CyrizoException
     */
    public static <T> Result<T> post(@NonNull Context context, @NonNull String urlEndpoint, String json, IDeserializer deserializer,
                                     @NonNull String uniqueIdentifier, Class<T> type)
            throws CyrizoException, InvalidCyrizoManagerException {
        // A null json is sent as an empty body rather than rejected, unlike the put overloads that
        // take json.
        if (json == null) {
            json = "";
        }

        // OkHttp encodes the string in the charset named by the media type, UTF-8 here.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);

        // Headers are null; the cast makes explicit that the headers-first seven-argument overload
        // is the one meant.
        return post(context, urlEndpoint, (HashMap<String, String>)null, body, deserializer, uniqueIdentifier, type);
    }

    /**
     * Method which posts data to given urlEndpoint
     * <p/>
     *
     * @param <T>              T which represent the type of the response
     * @param context          Required, Context
     * @param urlEndpoint      Required, url of the endpoint to post
     * @param json             Optional, json to post to the endpoint, empty if null
     * @param deserializer     Optional, IDeserializer used to cast the response
     * @param uniqueIdentifier Required uniqueIdentifier used for logging purposes and for the error alert
     * @param type             Optional Class<T>, used for casting
     * @param headers          Optional, headers
     * @return Response as type T
     * @throws CyrizoException
     */
    public static <T> Result<T> post(@NonNull Context context, @NonNull String urlEndpoint, String json, IDeserializer deserializer,
                                     @NonNull String uniqueIdentifier, Class<T> type,
                                     HashMap<String, String>  headers)
            throws CyrizoException, InvalidCyrizoManagerException {
        // Same null handling as the overload above; only the headers differ.
        if (json == null) {
            json = "";
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);

        return post(context, urlEndpoint, headers, body, deserializer, uniqueIdentifier, type);
    }

    /**
     * Method which posts data to given urlEndpoint
     * <p/>
     *
     * @param <T>              T which represent the type of the response
     * @param context          Required, Context
     * @param urlEndpoint      Required, url of the endpoint to post
     * @param requestBody      Optional, requestBody with the data, empty if null
     * @param deserializer     Optional, IDeserializer used to cast the response
     * @param uniqueIdentifier Required uniqueIdentifier used for logging purposes and for the error alert
     * @param type             Optional Class<T>, used for casting
     * @return Response as type T
     * @throws CyrizoException
     */
    public static <T> Result<T> post(@NonNull Context context, @NonNull String urlEndpoint, RequestBody requestBody, IDeserializer deserializer,
                                     @NonNull String uniqueIdentifier, Class<T> type)
            throws CyrizoException, InvalidCyrizoManagerException {
        // A null body becomes an empty one with the JSON media type, matching how the json
        // overloads treat null.
        if (requestBody == null) {
            requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), "");
        }

        return post(context, urlEndpoint, (HashMap<String, String>)null, requestBody, deserializer, uniqueIdentifier, type);
    }

    /**
     * Method which posts data to given urlEndpoint
     * <p/>
     *
     * @param <T>              T which represent the type of the response
     * @param context          Required, Context
     * @param urlEndpoint      Required, url of the endpoint to post
     * @param headers          Optional, headers
     * @param requestBody      Required, requestBody with the data
     * @param deserializer     Optional, IDeserializer used to cast the response
     * @param uniqueIdentifier Required uniqueIdentifier used for logging purposes and for the error alert
     * @param type             Optional Class<T>, used for casting
     * @return Response as type T
     * @throws CyrizoException
     */
    public static <T> Result<T> post(@NonNull Context context, @NonNull String urlEndpoint, HashMap<String, String> headers,
                                     RequestBody requestBody, IDeserializer deserializer,
                                     @NonNull String uniqueIdentifier, Class<T> type)
            throws CyrizoException, InvalidCyrizoManagerException {
        if (context == null) {
            Logger.appendTag(TAG_LOGGING).e("Context is null");
            throw new InvalidParameterException("context", "Null");
        }

        if (urlEndpoint == null || urlEndpoint.length() == 0) {
            Logger.appendTag(TAG_LOGGING).e("Invalid url");
            throw new InvalidParameterException("urlEndpoint", "Null or Empty");
        }

        if (uniqueIdentifier == null) {
            Logger.appendTag(TAG_LOGGING).e("uniqueIdentifier is null");
            throw new InvalidParameterException("uniqueIdentifier", "Null");
        }
        if (SharedElementsFactory.INSTANCE.get(context).getGatewayURL().isEmpty()) {
            Logger.appendTag(TAG_LOGGING).e("Gateway url appears to be null");
            throw new InvalidCyrizoManagerException("No Cyrizo gateway URL set. You must initialize and configure a CyrizoManager prior to calling Cyrizo APIs.");
        }

        // Same pairing rule as get: deserializer and type must both be set or both be null.
        if (deserializer == null && type != null || (deserializer != null && type == null)) {
            Logger.appendTag(TAG_LOGGING).e("IDeserializer or Type is null");
            throw new InvalidParameterException("deserializer or type", "Null");
        }

        // Initialize the return response result
        Result<T> result = null;
        try {
            // requestBody is passed on without a null check here. Only the wrapper overloads above
            // turn null into an empty body, whereas put rejects a null body.
            result = new HttpDefaultClass.Builder(context, true, urlEndpoint)
                    .addHeaders(headers)
                    .post(requestBody).getResponse();

            // Here the guard tests type. Under the pairing rule this is the same as testing
            // deserializer, so deserializer is non-null on the next line.
            if (result.getStatus() == RequestStatus.COMPLETED && type != null) {
                T model = type.cast(deserializer.fromJson(result.getResultAsString()));

                // If there is not parsing error in the JSON response
                if (model != null) {
                    result.setResponse(model);
                } else {
                    // Return an json format exception
                    Logger.appendTag(TAG_LOGGING).e("There appears to be a parsing error with " + result.getResultAsString());
                    result = new Result<>(new InvalidJsonFormatException(result.getResultAsString()), result.getResultAsString());
                }

            } else if (result.getStatus() == RequestStatus.OPTED_OUT) {
                // Notify that the user is opted-out
                Logger.appendTag(TAG_LOGGING).i("User appears to be opted-out");
                ScopeOfficer.INSTANCE.onOptedStateChange(context, false);
            }

            return result;
        } catch (Exception e) { // Something went wrong with Network or casting, throw the matching exception
            Logger.appendTag(TAG_LOGGING).e(uniqueIdentifier, e);
            if (e instanceof ClassCastException) {
                throw new CyrizoException("Invalid Deserializer for this request: " + deserializer.getClass());
            } else {
                throw new NetworkResponseException();
            }
        }
    }

    /**
     * Method which puts data to given urlEndpoint
     * <p/>
     *
     * @param <T>              T which represent the type of the response
     * @param context          Required, Context
     * @param urlEndpoint      Required, url of the endpoint to put
     * @param requestBody      Required, requestBody with the data
     * @param deserializer     IDeserializer used to cast the response if any
     * @param uniqueIdentifier Required uniqueIdentifier used for logging purposes and for the error alert
     * @param type             Class<T>, used for casting
     * @return Response as type T
     * @throws CyrizoException
     */
    public static <T> Result<T> put(@NonNull Context context, @NonNull String urlEndpoint,
                                    @NonNull RequestBody requestBody, IDeserializer deserializer,
                                    @NonNull String uniqueIdentifier, Class<T> type)
            throws CyrizoException, InvalidCyrizoManagerException {
        // Header-less variant. A null requestBody is not replaced here and is rejected by the
        // checks in the target overload.
        return put(context, urlEndpoint, (HashMap<String, String>) null, requestBody, deserializer, uniqueIdentifier, type);
    }

    /**
     * Method which puts data to given urlEndpoint
     * <p/>
     *
     * @param <T>              T which represent the type of the response
     * @param context          Required, Context
     * @param urlEndpoint      Required, url of the endpoint to put
     * @param json             Required, json to put to the endpoint
     * @param deserializer     IDeserializer used to cast the response if any
     * @param uniqueIdentifier Required uniqueIdentifier used for logging purposes and for the error alert
     * @param type             Class<T>, used for casting
     * @return Response as type T
     * @throws CyrizoException
     */
    public static <T> Result<T> put(@NonNull Context context, @NonNull String urlEndpoint,
                                    @NonNull String json, IDeserializer deserializer,
                                    @NonNull String uniqueIdentifier, Class<T> type)
            throws CyrizoException, InvalidCyrizoManagerException {
        // A null json leaves requestBody null, so the call below fails with
        // InvalidParameterException for requestBody, instead of sending an empty body as post
        // does.
        RequestBody requestBody = null;
        if (json != null) {
            requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        }
        return put(context, urlEndpoint, (HashMap<String, String>) null, requestBody, deserializer, uniqueIdentifier, type);
    }

    /**
     * Method which puts data to given urlEndpoint
     * <p/>
     *
     * @param <T>              T which represent the type of the response to cast
     * @param context          Required, Context
     * @param urlEndpoint      Required, url of the endpoint to put
     * @param json             Required, json to put to the endpoint
     * @param deserializer     IDeserializer used to cast the response if any
     * @param uniqueIdentifier Required uniqueIdentifier used for logging purposes and for the error alert
     * @param type             Class<T>, used for casting
     * @param headers          Optional, headers to include in the request (eg. Cookie)
     * @return Response as type T
     * @throws CyrizoException
     */
    public static <T> Result<T> put(@NonNull Context context, @NonNull String urlEndpoint,
                                    @NonNull String json, IDeserializer deserializer,
                                    @NonNull String uniqueIdentifier, Class<T> type, HashMap<String, String> headers)
            throws CyrizoException, InvalidCyrizoManagerException {
        RequestBody requestBody = null;
        if (json != null) {
            requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        }
        // Same conversion as the overload above, with the caller's headers passed through.
        return put(context, urlEndpoint, headers, requestBody, deserializer, uniqueIdentifier, type);
    }

    /**
     * Method which puts data to given urlEndpoint
     * <p/>
     *
     * @param <T>              T which represent the type of the response
     * @param context          Required, Context
     * @param urlEndpoint      Required, url of the endpoint to put
     * @param headers          Optional, headers to include in the request (eg. Cookie)
     * @param requestBody      Required, requestBody with the data
     * @param deserializer     IDeserializer used to cast the response if any
     * @param uniqueIdentifier Required uniqueIdentifier used for logging purposes and for the error alert
     * @param type             Class<T>, used for casting
     * @return Response as type T
     * @throws CyrizoException
     */
    public static <T> Result<T> put(@NonNull Context context, @NonNull String urlEndpoint, HashMap<String, String> headers,
                                    @NonNull RequestBody requestBody, IDeserializer deserializer, @NonNull String uniqueIdentifier,
                                    Class<T> type)
            throws CyrizoException, InvalidCyrizoManagerException {
        if (context == null) {
            Logger.appendTag(TAG_LOGGING).e("Context is null");
            throw new InvalidParameterException("context", "Null");
        }

        if (urlEndpoint == null || urlEndpoint.length() == 0) {
            Logger.appendTag(TAG_LOGGING).e("Invalid url");
            throw new InvalidParameterException("urlEndpoint", "Null or Empty");
        }

        if (uniqueIdentifier == null) {
            Logger.appendTag(TAG_LOGGING).e("uniqueIdentifier is null");
            throw new InvalidParameterException("uniqueIdentifier", "Null");
        }
        if (SharedElementsFactory.INSTANCE.get(context).getGatewayURL().isEmpty()) {
            Logger.appendTag(TAG_LOGGING).e("Gateway url appears to be null");
            throw new InvalidCyrizoManagerException("No Cyrizo gateway URL set. You must initialize and configure a CyrizoManager prior to calling Cyrizo APIs.");
        }

        // Same pairing rule as get and post: deserializer and type must both be set or both be
        // null.
        if (deserializer == null && type != null || (deserializer != null && type == null)) {
            Logger.appendTag(TAG_LOGGING).e("IDeserializer or Type is null");
            throw new InvalidParameterException("deserializer or type", "Null");
        }

        // The body is checked last, so context, url, identifier, gateway and deserializer errors
        // take precedence over a missing body.
        if (requestBody == null) {
            Logger.appendTag(TAG_LOGGING).e("Request body parameter is null");
            throw new InvalidParameterException("requestBody", "Null");
        }

        // Initialize the return response result
        Result<T> result = null;
        try {
            result = new HttpDefaultClass.Builder(context, true, urlEndpoint)
                    .addHeaders(headers)
                    .put(requestBody).getResponse();

            // As in post, a set type implies a set deserializer, so the parse below cannot hit a
            // null deserializer.
            if (result.getStatus() == RequestStatus.COMPLETED && type != null) {
                T model = type.cast(deserializer.fromJson(result.getResultAsString()));

                // If there is not parsing error in the JSON response
                if (model != null) {
                    result.setResponse(model);
                } else {
                    // Return an json format exception
                    Logger.appendTag(TAG_LOGGING).e("There appears to be a parsing error with " + result.getResultAsString());
                    result = new Result<>(new InvalidJsonFormatException(result.getResultAsString()), result.getResultAsString());
                }

            } else if (result.getStatus() == RequestStatus.OPTED_OUT) {
                // Notify that the user is opted-out
                Logger.appendTag(TAG_LOGGING).i("User appears to be opted-out");
                ScopeOfficer.INSTANCE.onOptedStateChange(context, false);
            }

            return result;
        } catch (Exception e) { // Something went wrong with Network or casting, throw the matching exception
            Logger.appendTag(TAG_LOGGING).e(uniqueIdentifier, e);
            if (e instanceof ClassCastException) {
                throw new CyrizoException("Invalid Deserializer for this request: " + deserializer.getClass());
            } else {
                throw new NetworkResponseException();
            }
        }
    }

    /**
     * Method which deletes data at given urlEndpoint, with id appended to urlEndpoint if provided
     *
     * @param context          Required, Android framework Context
     * @param urlEndpoint      Required, url of the endpoint
     * @param uniqueIdentifier Required uniqueIdentifier used for logging purposes and for the error alert
     * @param id               Optional, id
     * @return Return the result of the request against the endpoint
     */
    public static Result delete(@NonNull Context context, @NonNull String urlEndpoint,
                                @NonNull String uniqueIdentifier, String id)
            throws CyrizoException,
            InvalidCyrizoManagerException {
        return delete(context, urlEndpoint, (HashMap<String, String>) null, uniqueIdentifier, id);
    }

    /**
     * Method which deletes data at given urlEndpoint with optional headers, with id appended to urlEndpoint if provided
     *
     * @param context          Required, Android framework Context
     * @param urlEndpoint      Required, url of the endpoint
     * @param headers          optional, headers
     * @param uniqueIdentifier Required uniqueIdentifier used for logging purposes and for the error alert
     * @param id               Optional, id
     * @return Return the result of the request against the endpoint
     */
    public static Result delete(@NonNull Context context, @NonNull String urlEndpoint, HashMap<String, String> headers,
                                @NonNull String uniqueIdentifier, String id)
            throws CyrizoException,
            InvalidCyrizoManagerException {
        if (context == null) {
            Logger.appendTag(TAG_LOGGING).e("Context is null");
            throw new InvalidParameterException("context", "Null");
        }

        if (urlEndpoint == null || urlEndpoint.length() == 0) {
            Logger.appendTag(TAG_LOGGING).e("Invalid url");
            throw new InvalidParameterException("urlEndpoint", "Null or Empty");
        }

        if (uniqueIdentifier == null) {
            Logger.appendTag(TAG_LOGGING).e("uniqueIdentifier is null");
            throw new InvalidParameterException("uniqueIdentifier", "Null");
        }
        if (SharedElementsFactory.INSTANCE.get(context).getGatewayURL().isEmpty()) {
            Logger.appendTag(TAG_LOGGING).e("Gateway url appears to be null");
            throw new InvalidCyrizoManagerException("No Cyrizo gateway URL set. You must initialize and configure a CyrizoManager prior to calling Cyrizo APIs.");
        }

        // id is appended after one slash without encoding. Endpoint "items" with id "42" gives
        // "items/42", and an empty id gives "items/". An id containing '/' or '?' changes the path
        // or query.
        if (id != null) {
            urlEndpoint += "/" + id;
        }

        try {
            // No deserializer is involved, so the Result comes back with its status and raw body
            // only.
            Result result = new HttpDefaultClass.Builder(context, true, urlEndpoint)
                    .addHeaders(headers)
                    .delete().getResponse();
            // Opted-out replies trigger the same notification as the other methods and are
            // returned, not thrown.
            if (result.getStatus() == RequestStatus.OPTED_OUT) {
                Logger.appendTag(TAG_LOGGING).i("User appears to be opted-out");
                ScopeOfficer.INSTANCE.onOptedStateChange(context, false);
            }
            return result;
        } catch (IOException | NullPointerException e) {
            // Only IOException and NullPointerException are caught here, so other runtime
            // exceptions reach the caller unchanged. get, post and put, by contrast, wrap every
            // exception.
            Logger.appendTag(TAG_LOGGING).e(uniqueIdentifier, e);
            throw new NetworkResponseException();
        }
    }
}
