package com.cyrizo.internal.models.preferences;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.cyrizo.commons.library.api.FlyAway;
import com.cyrizo.commons.library.api.results.BasicResult;
import com.cyrizo.commons.library.api.results.ObjectResult;
import com.cyrizo.commons.library.api.results.callbacks.BasicResultCallback;
import com.cyrizo.commons.library.api.results.callbacks.ObjectResultCallback;
import com.cyrizo.commons.library.exceptions.CyrizoException;
import com.cyrizo.commons.library.exceptions.InvalidJsonFormatException;
import com.cyrizo.commons.library.exceptions.NotFoundException;
import com.cyrizo.commons.library.http.RequestStatus;
import com.cyrizo.commons.library.logging.Logger;
import com.cyrizo.commons.library.models.JsonParser;
import com.cyrizo.commons.library.models.internal.Result;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class for performing preferences-related tasks
 * ex. getting user's preferences, updating user's preferences.
 */
public class CyrizoPreferences {
    
    /**
     * Tag use for logging
     */
    private static final String TAG = "FlyPrefs";
    /**
     * Keyword for the server's API call
     */
    static final String API_USER_PREF = "/kernel/userpref";
    
    /**
     * Mime type used when updating/creating the preferences.
     */
    static MediaType MEDIA_TYPE_PLAIN = MediaType.parse("text/plain; charset=utf-8");
    
    
    private Handler handler;
    private Context context;
    
    /**
     * Build a preferences model with given context.
     *
     * @param context Context
     */
    public CyrizoPreferences(Context context) {
        this.context = context;
        // Without a handler argument, results are delivered through a Handler on the main looper.
        handler = new Handler(Looper.getMainLooper());
    }
    
    /**
     * Build a preferences model with given context and
     * given handler.
     *
     * @param context Context
     * @param handler Handler
     */
    public CyrizoPreferences(Context context, Handler handler) {
        this.context = context;
        // The given handler is passed to every result object this instance creates, in place of
        // the main-looper one.
        this.handler = handler;
    }
    
    /**
     * Clear all preferences.
     *
     * @param basicResultCallback BasicResultCallback Optional result callback.
     * @return BasicResult The result of the operation.
     */
    public BasicResult clear(BasicResultCallback basicResultCallback) {
        return delete(context, null, basicResultCallback);
    }
    
    /**
     * Retrieves a boolean preference associated with a given key.
     *
     * @param key      String Preference key.
     * @param clbk ObjectResultCallback The user preference that has
     *                 the provided key. Returns value of defaultValue
     *                 if no value with the key can be found. error is
     *                 set if there is a any error throughout the process.
     */
    public ObjectResult<Boolean> getBoolean(String key, boolean defaultValue, ObjectResultCallback<Boolean> clbk) {
        return get(context, key, defaultValue, Boolean.class, clbk);
    }
    
    /**
     * Retrieve array of boolean preference associated with
     * a given key.
     *
     * @param key        String The preference key.
     * @param clbk objCallback Optional callback.
     * @return ArrayList<Boolean> Preferences of given key.
     */
    public ObjectResult<ArrayList<Boolean>> getBooleanList(String key, ObjectResultCallback<ArrayList<Boolean>> clbk) {
        return getList(context, key, Boolean.class, clbk);
    }
    
    public Context getContext() {
        return context;
    }
    
    /**
     * Retrieves a double preference associated with a given key.
     *
     * @param key      String Preference key.
     * @param clbk ObjectResultCallback The user preference that has
     *                 the provided key. Returns value of defaultValue
     *                 if no value with the key can be found. error is
     *                 set if there is an error throughout the process.
     */
    public ObjectResult<Double> getDouble(String key, double defaultValue, ObjectResultCallback<Double> clbk) {
        return get(context, key, defaultValue, Double.class, clbk);
    }
    
    /**
     * Retrieve array of double preference associated with a given key.
     *
     * @param key        String The preference key.
     * @param clbk objCallback Optional callback.
     * @return ArrayList<Double> Preferences of given key.
     */
    public ObjectResult<ArrayList<Double>> getDoubleList(String key, ObjectResultCallback<ArrayList<Double>> clbk) {
        return getList(context, key, Double.class, clbk);
    }
    
    protected Handler getHandler() {
        return handler;
    }
    
    /**
     * Retrieves a integer preference associated with a given key
     * asynchronously.
     *
     * @param key      String Preference key.
     * @param clbk ObjectResultCallback The user preference that has
     *                 the provided key. Returns value of defaultValue
     *                 if no value with the key can be found. error is
     *                 set if there is an error throughout the process.
     */
    public ObjectResult<Integer> getInt(String key, int defaultValue, ObjectResultCallback<Integer> clbk) {
        return get(context, key, defaultValue, Integer.class, clbk);
    }
    
    /**
     * Retrieve array of integer preference associated with a given key.
     *
     * @param key        String The preference key.
     * @param clbk objCallback Optional callback.
     * @return ArrayList<Integer> Preferences of given key.
     */
    public ObjectResult<ArrayList<Integer>> getIntList(String key, ObjectResultCallback<ArrayList<Integer>> clbk) {
        return getList(context, key, Integer.class, clbk);
    }
    
    /**
     * Retrieves a long preference associated with a given key
     * asynchronously.
     *
     * @param key      String Preference key.
     * @param clbk ObjectResultCallback The user preference that has
     *                 the provided key. Returns value of defaultValue
     *                 if no value with the key can be found. error is
     *                 set if there is an error throughout the process.
     */
    public ObjectResult<Long> getLong(String key, long defaultValue, ObjectResultCallback<Long> clbk) {
        return get(context, key, defaultValue, Long.class, clbk);
    }
    
    /**
     * Retrieve array of long preference associated with a given key.
     *
     * @param key        String The preference key.
     * @param clbk objCallback Optional callback.
     * @return ArrayList<Long> Preferences of given key.
     */
    public ObjectResult<ArrayList<Long>> getLongList(String key, ObjectResultCallback<ArrayList<Long>> clbk) {
        return getList(context, key, Long.class, clbk);
    }
    
    /**
     * Retrieves a JsonParser preference associated with a given key
     * asynchronously.
     *
     * @param key      String Preference key.
     * @param clazz    Class extends JsonParser class object
     * @param clbk ObjectResultCallback The user preference that has
     *                 the provided key.
     *                 <p>
     *                 Fails if the object cannot be created or if
     *                 the key's value cannot be found in the server
     */
    public <T extends JsonParser> ObjectResult<T> getObject(String key, Class<T> clazz, ObjectResultCallback<T> clbk) {
        return getJson(context, key, clazz, clbk);
    }
    
    /**
     * Retrieve array of JsonParser preference associated with a given key.
     *
     * @param key        String The preference key.
     * @param clazz      Class extends JsonParser class object.
     * @param clbk objCallback Optional callback.
     * @return ArrayList<T Class extends Json Parser> Preferences of given key.
     */
    public <T extends JsonParser> ObjectResult<ArrayList<T>> getObjectList(String key, Class<T> clazz, ObjectResultCallback<ArrayList<T>> clbk) {
        return getJsonList(context, key, clazz, clbk);
    }
    
    /**
     * Retrieves a string preference associated with a given key
     * asynchronously.
     *
     * @param key      String Preference key.
     * @param clbk ObjectResultCallback The user preference that has
     *                 the provided key. Returns value of defaultValue
     *                 if no value with the key can be found. error is
     *                 set if there is an error throughout the process.
     */
    public ObjectResult<String> getString(String key, String defaultValue, ObjectResultCallback<String> clbk) {
        return get(context, key, defaultValue, String.class, clbk);
    }
    
    /**
     * Retrieve array of string preference associated with a given key.
     *
     * @param key        String The preference key.
     * @param clbk objCallback Optional callback.
     * @return ArrayList<String> Preferences of given key.
     */
    public ObjectResult<ArrayList<String>> getStringList(String key, ObjectResultCallback<ArrayList<String>> clbk) {
        return getList(context, key, String.class, clbk);
    }
    
    /**
     * Updates the value associated with a given key for Boolean
     * type.
     *
     * @param key                String Preference's key.
     * @param value              boolean The new value.
     * @param basicResultCallback BasicResultCallback Optional result callback.
     * @return BasicResult Cyrizo Result class.
     */
    public BasicResult putBoolean(String key, boolean value, BasicResultCallback basicResultCallback) {
        // The value travels as its text form, for example "true". update parses it back only if it
        // has to fall back to the base-path POST.
        return update(context, key, RequestBody.create(MEDIA_TYPE_PLAIN, Boolean.toString(value)), basicResultCallback, PreferencesType.IS_BOOLEAN);
    }
    
    /**
     * Updates the array of value associated with a given key.
     *
     * @param key        String Preference's key.
     * @param list       ArrayList<Boolean> A list to store as preference value.
     * @param basicResultCallback BasicResultCallback Optional result callback.
     * @return BasicResult Cyrizo Result class.
     */
    public BasicResult putBooleanList(String key, ArrayList<Boolean> list, BasicResultCallback basicResultCallback) {
        return putInternalArrayList(key, list, basicResultCallback);
    }
    
    /**
     * Updates the value associated with a given key asynchronously for double
     * type.
     *
     * @param key                String Preference's key.
     * @param value              double The new value.
     * @param basicResultCallback BasicResultCallback Optional result callback.
     * @return BasicResult Cyrizo Result class.
     */
    public BasicResult putDouble(String key, double value, BasicResultCallback basicResultCallback) {
        // Double.toString gives values such as "1.5" or "1.0E10". Double.parseDouble in the
        // fallback step reads both forms back.
        return update(context, key, RequestBody.create(MEDIA_TYPE_PLAIN, Double.toString(value)), basicResultCallback, PreferencesType.IS_DOUBLE);
    }
    
    /**
     * Updates the array of value associated with a given key.
     *
     * @param key        String Preference's key.
     * @param list       ArrayList<Double> A list to store as preference value.
     * @param basicResultCallback BasicResultCallback Optional result callback.
     * @return BasicResult Cyrizo Result class.
     */
    public BasicResult putDoubleList(String key, ArrayList<Double> list, BasicResultCallback basicResultCallback) {
        return putInternalArrayList(key, list, basicResultCallback);
    }
    
    /**
     * Updates the value associated with a given key asynchronously for
     * integer type.
     *
     * @param key                String Preference's key.
     * @param value              int The new value.
     * @param basicResultCallback BasicResultCallback Optional result callback.
     * @return BasicResult Cyrizo Result class.
     */
    public BasicResult putInt(String key, int value, BasicResultCallback basicResultCallback) {
        return update(context, key, RequestBody.create(MEDIA_TYPE_PLAIN, Integer.toString(value)), basicResultCallback, PreferencesType.IS_INTEGER);
    }
    
    /**
     * Updates the array of value associated with a given key.
     *
     * @param key        String Preference's key.
     * @param list       ArrayList<Integer> A list to store as preference value.
     * @param basicResultCallback BasicResultCallback Optional result callback.
     * @return BasicResult Cyrizo Result class.
     */
    public BasicResult putIntList(String key, ArrayList<Integer> list, BasicResultCallback basicResultCallback) {
        return putInternalArrayList(key, list, basicResultCallback);
    }
    
    /**
     * Updates the value associated with a given key asynchronously for
     * long type.
     *
     * @param key                String Preference's key.
     * @param value              long The new value.
     * @param basicResultCallback BasicResultCallback Optional result callback.
     * @return BasicResult Cyrizo Result class.
     */
    public BasicResult putLong(String key, long value, BasicResultCallback basicResultCallback) {
        return update(context, key, RequestBody.create(MEDIA_TYPE_PLAIN, Long.toString(value)), basicResultCallback, PreferencesType.IS_LONG);
    }
    
    /**
     * Updates the array of value associated with a given key.
     *
     * @param key        String Preference's key.
     * @param list       ArrayList<Long> A list to store as preference value.
     * @param basicResultCallback BasicResultCallback Optional result callback.
     * @return BasicResult Cyrizo Result class.
     */
    public BasicResult putLongList(String key, ArrayList<Long> list, BasicResultCallback basicResultCallback) {
        return putInternalArrayList(key, list, basicResultCallback);
    }
    
    /**
     * Updates the value associated with a given key asynchronously for
     * JsonParser type.
     *
     * @param key                String Preference's key.
     * @param value              JsonParser <br/> The new value.
     * @param basicResultCallback BasicResultCallback Optional result callback.
     * @return BasicResult Cyrizo Result class.
     */
    public BasicResult putObject(String key, JsonParser value, BasicResultCallback basicResultCallback) {
        // Sent as application/json, unlike the scalar putters, which send text/plain.
        RequestBody rb = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), value.toJson().toString());
        return update(context, key, rb, basicResultCallback, PreferencesType.IS_OBJECT);
    }
    
    /**
     * Updates the array of value associated with a given key.
     *
     * @param key        String Preference's key.
     * @param list       ArrayList<? extends JsonParser> A list to store as preference value.
     * @param basicResultCallback BasicResultCallback Optional result callback.
     * @return BasicResult Cyrizo Result class.
     */
    public BasicResult putObjectList(String key, ArrayList<? extends JsonParser> list, BasicResultCallback basicResultCallback) {
        // Each element contributes its own toJson object. An empty list is sent as [].
        JSONArray jsonArray = new JSONArray();
        for (JsonParser parser : list) {
            jsonArray.put(parser.toJson());
        }
        RequestBody rb = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonArray.toString());
        return update(context, key, rb, basicResultCallback, PreferencesType.IS_OBJECT_LIST);
    }
    
    /**
     * Updates the value associated with a given key asynchronously for
     * string type.
     *
     * @param key                String Preference's key.
     * @param value              String <br/> The new value.
     * @param basicResultCallback BasicResultCallback Optional result callback.
     * @return BasicResult Cyrizo Result class.
     */
    public BasicResult putString(String key, String value, BasicResultCallback basicResultCallback) {
        // Text that parses as a JSON object or array is kept exactly as given. Only other text is
        // cleaned before sending.
        String valueFilter = value;
        try {
            new JSONObject(value);
        } catch (JSONException exPlainText) {
            try {
                new JSONArray(value);
            } catch (JSONException e) {
                // Drops every newline and tab, including ones inside the text, and then trims. For
                // example, "  a\tb\n" becomes "ab".
                valueFilter = value.replace("\n", "").replace("\t", "").trim();
            }
        }
        // The same object/array test runs again in update, which decides whether the cleaned text
        // is quoted.
        RequestBody rb = RequestBody.create(MEDIA_TYPE_PLAIN, valueFilter);
        return update(context, key, rb, basicResultCallback, PreferencesType.IS_STRING);
    }
    
    /**
     * Updates the array of value associated with a given key.
     *
     * @param key        String Preference's key.
     * @param list       ArrayList<String> A list to store as preference value.
     * @param basicResultCallback BasicResultCallback Optional result callback.
     * @return BasicResult Cyrizo Result class.
     */
    public BasicResult putStringList(String key, ArrayList<String> list, BasicResultCallback basicResultCallback) {
        return putInternalArrayList(key, list, basicResultCallback);
    }
    
    /**
     * Removes the preference associated with the given key
     * asynchronously.
     *
     * @param key                String Preference's key.
     * @param basicResultCallback BasicResultCallback Optional result callback.
     * @return BasicResult Cyrizo Result class.
     */
    public BasicResult remove(String key, BasicResultCallback basicResultCallback) {
        return delete(context, key, basicResultCallback);
    }
    
    /**
     * A null key targets the base path and clears every preference, which is how clear works.
     * Otherwise only one key is removed.
     */
    protected BasicResult delete(@NonNull final Context context, final String key, BasicResultCallback basicResultCallback) {
        // Each call gets its own single-thread executor, which is handed to the result object
        // together with the handler.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        final BasicResult request = new BasicResult(basicResultCallback, handler, executorService);
        executorService.execute(() -> {
            String methodIdentifier = "UserPreference.clear";
            String api;
            // On null pass base URL
            if(key == null){
                api = API_USER_PREF;
            } else {
                api = API_USER_PREF + "/" + key;
            }
            Result deleteResult = FlyAway.delete(context, api, methodIdentifier, null);
            // NOT_FOUND counts as success, because the preference is already absent after the
            // call.
            if (deleteResult.getStatus() == RequestStatus.COMPLETED || deleteResult.getStatus() == RequestStatus.NOT_FOUND) {
                request.setSuccess();
            } else {
                request.setFailed(deleteResult.getException());
            }
        });
        return request;
    }
    
    /**
     * Shared reader for the scalar getters. COMPLETED parses the response text into clazz.
     * NOT_FOUND succeeds with defaultValue. Any other status passes the result through. A parse
     * failure, such as Integer.valueOf("abc"), is caught below and reported as a CyrizoException
     * that carries the message.
     */
    protected <T> ObjectResult<T> get(@NonNull final Context context, final String key, final T defaultValue, final Class<T> clazz, ObjectResultCallback<T> clbk) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        final ObjectResult<T> request = new ObjectResult<T>(clbk, handler, executorService);
        
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = CyrizoPreferences.API_USER_PREF + "/" + key;
                    String methodIdentifier = "UserPreference.get";
                    
                    Result<T> result = FlyAway.get(context, url, null, methodIdentifier, null);
                    if (result.getStatus() == RequestStatus.COMPLETED) {
                        String jsonPref = result.getResponseAsString();
                        // isAssignableFrom is also true for supertypes, so a clazz of Object would
                        // match this first branch. The public callers always pass one of the five
                        // boxed types exactly.
                        if (clazz.isAssignableFrom(String.class)) {
                            request.setSuccess((T) jsonPref);
                        } else if (clazz.isAssignableFrom(Integer.class)) {
                            request.setSuccess((T) Integer.valueOf(jsonPref));
                        } else if (clazz.isAssignableFrom(Boolean.class)) {
                            // Boolean.valueOf returns true only for "true", ignoring case. Any
                            // other response text, such as "1", gives false rather than an error.
                            request.setSuccess((T) Boolean.valueOf(jsonPref));
                        } else if (clazz.isAssignableFrom(Double.class)) {
                            request.setSuccess((T) Double.valueOf(jsonPref));
                        } else if (clazz.isAssignableFrom(Long.class)) {
                            request.setSuccess((T) Long.valueOf(jsonPref));
                        } else {
                            Logger.e("CyrizoPreferences : " + InvalidJsonFormatException.class.getSimpleName()+ " :" + key);
                            request.setFailed(new InvalidJsonFormatException());
                        }
                        
                    } else if (result.getStatus() == RequestStatus.NOT_FOUND) {
                        // A missing key is a success, not an error. The caller gets the default it
                        // supplied.
                        request.setSuccess(defaultValue);
                    } else {
                        request.setResult(result);
                    }
                    
                } catch (Exception ex) {
                    request.setFailed(new CyrizoException(ex.getMessage()));
                }
            }
        });
        return request;
    }
    
    /**
     * Unlike get and the list readers, a missing key here fails with NotFoundException, because no
     * default object is supplied.
     */
    protected <T extends JsonParser> ObjectResult<T> getJson(@NonNull final Context context, final String key, final Class<T> clazz, ObjectResultCallback<T> clbk) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        final ObjectResult<T> request = new ObjectResult<>(clbk, handler, executorService);
        executorService.execute(() -> {
            String url = CyrizoPreferences.API_USER_PREF + "/" + key;
            String methodIdentifier = "UserPreference.get";
            
            Result<T> result = FlyAway.get(context, url, null, methodIdentifier, null);
            if (result.getStatus() == RequestStatus.COMPLETED) {
                String jsonPref = result.getResponseAsString();
                try {
                    // clazz needs a no-argument constructor that can be accessed. Otherwise the
                    // request fails with InvalidJsonFormatException.
                    T jsonParsedObj = clazz.newInstance();
                    jsonParsedObj.fromJson(jsonPref);
                    request.setSuccess(jsonParsedObj);
                } catch (ClassCastException | InstantiationException | IllegalAccessException ex) {
                    request.setFailed(new InvalidJsonFormatException());
                }
                
            } else if (result.getStatus() == RequestStatus.NOT_FOUND) {
                request.setFailed(new NotFoundException());
            } else {
                request.setFailed(result.getException());
            }
        });
        return request;
    }
    
    /**
     * Reads a JSON array of objects and builds one clazz instance per element. A missing key gives
     * an empty list.
     */
    protected <T extends JsonParser> ObjectResult<ArrayList<T>> getJsonList(@NonNull final Context context, final String key, final Class<T> clazz, ObjectResultCallback<ArrayList<T>> clbk) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        final ObjectResult<ArrayList<T>> request = new ObjectResult<>(clbk, handler, executorService);
        executorService.execute(() -> {
            String url = CyrizoPreferences.API_USER_PREF + "/" + key;
            String methodIdentifier = "UserPreference.get";
            
            Result<ArrayList<T>> result = FlyAway.get(context, url, null, methodIdentifier, null);
            if (result.getStatus() == RequestStatus.COMPLETED) {
                String jsonPref = result.getResponseAsString();
                try {
                    ArrayList<T> resList = new ArrayList<>();
                    JSONArray jsonArray = new JSONArray(jsonPref);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        T jsonParsedObj = clazz.newInstance();
                        // Every element must be a JSON object. A number or string element throws
                        // JSONException, which fails the whole list.
                        jsonParsedObj.fromJson(jsonArray.getJSONObject(i).toString());
                        resList.add(jsonParsedObj);
                    }
                    request.setSuccess(resList);
                } catch (JSONException | ClassCastException | InstantiationException | IllegalAccessException ex) {
                    request.setFailed(new InvalidJsonFormatException());
                }
                
            } else if (result.getStatus() == RequestStatus.NOT_FOUND) {
                request.setSuccess(new ArrayList<>());
            } else {
                request.setFailed(result.getException());
            }
        });
        return request;
    }
    
    /**
     * Shared reader for the scalar list getters. A missing key succeeds with an empty list, and a
     * response that is not a JSON array fails with InvalidJsonFormatException.
     */
    protected <T> ObjectResult<ArrayList<T>> getList(@NonNull final Context context, final String key, final Class<T> clazz, ObjectResultCallback<ArrayList<T>> clbk) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        final ObjectResult<ArrayList<T>> request = new ObjectResult<>(clbk, handler, executorService);
        executorService.execute(() -> {
            String url = CyrizoPreferences.API_USER_PREF + "/" + key;
            String methodIdentifier = "UserPreference.get";
            
            Result<ArrayList<T>> result = FlyAway.get(context, url, null, methodIdentifier, null);
            
            if (result.getStatus() == RequestStatus.COMPLETED) {
                String jsonPref = result.getResponseAsString();
                try {
                    JSONArray jsonArray = new JSONArray(jsonPref);
                    ArrayList<T> resList = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // The parser gives a number the smallest type that holds it (3 is an
                        // Integer), so long and double elements are read in the caller's type.
                        resList.add((T) (clazz == Long.class ? jsonArray.getLong(i) : clazz == Double.class ? jsonArray.getDouble(i) : jsonArray.get(i)));
                    }
                    request.setSuccess(resList);
                } catch (JSONException | ClassCastException ex) {
                    request.setFailed(new InvalidJsonFormatException());
                }
            } else if (result.getStatus() == RequestStatus.NOT_FOUND) {
                request.setSuccess(new ArrayList<>());
            } else {
                request.setFailed(result.getException());
            }
        });
        return request;
    }
    
    /**
     * Used by every scalar list putter. The elements go into a JSONArray as they are, so [1, 2] is
     * sent as [1,2] and ["a"] as ["a"]. An empty list is sent as [].
     */
    protected <T> BasicResult putInternalArrayList(String key, ArrayList<T> list, BasicResultCallback basicResultCallback) {
        JSONArray array = new JSONArray();
        for (T object : list) {
            array.put(object);
        }
        return update(context, key, array, basicResultCallback);
    }
    
    /**
     * Writes one preference in up to three steps. First a PUT to the key's URL. If that returns
     * NOT_FOUND, a POST to the same URL. If that also returns NOT_FOUND, a POST to the base path
     * with the body {"data":{key:value}}. The result of the last request made becomes the outcome.
     */
    protected BasicResult update(@NonNull final Context context, final String key, final RequestBody value, BasicResultCallback basicResultCallback, PreferencesType preferencesType) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        final BasicResult request = new BasicResult(basicResultCallback, handler, executorService);
        executorService.execute(() -> {
            String methodIdentifier = "UserPreference.update";
            String url = CyrizoPreferences.API_USER_PREF + "/" + key;
            // Copies the request body into a String, so it can be tested as JSON and rebuilt in
            // the fallback steps. For putInt(key, 5) the payload is "5".
            Buffer buffer = new Buffer();
            try {
                value.writeTo(buffer);
            } catch (IOException ignored) {
            }
            String payload = buffer.readUtf8();
    
            Result result;
            // String payloads that already parse as a JSON object or array are sent unchanged. Any
            // other text is sent as a quoted JSON string. The same three-way test is repeated for
            // the POST below, so both requests carry the same body.
            if (preferencesType == PreferencesType.IS_STRING) {
                try {
                    new JSONObject(payload);
                    result = FlyAway.put(context, url, payload, null, methodIdentifier, null);
                    
                } catch (JSONException ex) {
                    try {
                        new JSONArray(payload);
                        result = FlyAway.put(context, url, payload, null, methodIdentifier, null);
                    } catch (JSONException exPlainText) {
                        // Plain text is sent as a JSON string, so hello is sent as "hello" (quotes escaped).
                        result = FlyAway.put(context, url, JSONObject.quote(payload), null, methodIdentifier, null);
                    }
                }
            } else {
                // Non-string types send the original RequestBody with its own media type. For
                // these types, payload is used only to build the third-step body.
                result = FlyAway.put(context, url, value, null, methodIdentifier, null);
            }
            
            // NOT_FOUND from the PUT means the key does not exist yet, so the value is created
            // instead of updated.
            if (result.getStatus() == RequestStatus.NOT_FOUND) {
                // Doesn't exist we create a new one
                Result resultPost;
                if (preferencesType == PreferencesType.IS_STRING) {
                    try {
                        new JSONObject(payload);
                        resultPost = FlyAway.post(context, url, payload, null, methodIdentifier, null);
                        
                    } catch (JSONException ex) {
                        try {
                            new JSONArray(payload);
                            resultPost = FlyAway.post(context, url, payload, null, methodIdentifier, null);
                        } catch (JSONException exPlainText) {
                            resultPost = FlyAway.post(context, url, JSONObject.quote(payload), null, methodIdentifier, null);
                        }
                    }
                } else {
                    resultPost = FlyAway.post(context, url, value, null, methodIdentifier, null);
                }
               
                // In the third step the value is rebuilt from its text in its typed form. For
                // example, putInt("age", 42) posts {"data":{"age":42}}, not {"data":{"age":"42"}}.
                if (resultPost.getStatus() == RequestStatus.NOT_FOUND) {
                    JSONObject requestBody = new JSONObject();
                    JSONObject data = new JSONObject();
                    
                    try {
                        // IS_STRING and IS_OBJECT share this branch. A JSON object or array is
                        // nested as structured JSON, and anything else is stored as a plain
                        // string. IS_OBJECT_LIST payloads always come from JSONArray.toString in
                        // putObjectList, so they are parsed as an array directly.
                        switch (preferencesType) {
                            
                            case IS_STRING:// Falls through
                            case IS_OBJECT:
                                try {
                                    data.put(key, new JSONObject(payload));
                                    
                                } catch (JSONException ex) {
                                    try {
                                        data.put(key, new JSONArray(payload));
                                    } catch (JSONException exPlainText) {
                                        data.put(key, payload);
                                    }
                                }
                                
                                break;
                            case IS_OBJECT_LIST:
                                data.put(key, new JSONArray(payload));
                                break;
                            
                            case IS_BOOLEAN:
                                data.put(key, Boolean.parseBoolean(payload));
                                break;
                            
                            case IS_INTEGER:
                                data.put(key, Integer.parseInt(payload));
                                break;
                            
                            case IS_LONG:
                                data.put(key, Long.parseLong(payload));
                                break;
                            
                            case IS_DOUBLE:
                                data.put(key, Double.parseDouble(payload));
                                break;
                        }
                        
                        requestBody.put("data", data);
                    } catch (JSONException ex) {
                        // A value JSON cannot hold (NaN, infinity) fails instead of posting a partial body.
                        Logger.appendTag(TAG).e("JsonException thrown");
                        request.setFailed(new InvalidJsonFormatException());
                        return;
                    }
                    
                    String json = requestBody.toString();
                    
                    Result resultCreate = FlyAway.post(context, CyrizoPreferences.API_USER_PREF, json, null, methodIdentifier, null);
                    request.setResult(resultCreate);
                    
                } else {
                    request.setResult(resultPost);
                }
                
            } else if (result.getException() != null && result.getStatus() != RequestStatus.NOT_FOUND) {
                request.setFailed(result.getException());
            } else {
                request.setResult(result);
            }
        });
        return request;
    }
    
    protected BasicResult update(@NonNull final Context context, final String key, final JSONArray value, BasicResultCallback basicResultCallback) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        final BasicResult request = new BasicResult(basicResultCallback, handler, executorService);
        
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                request.setResult(update(key, value));
            }
        });
        return request;
    }
    
    /**
     * Same PUT, then POST, then base-path POST sequence as the RequestBody overload, but with the
     * array's text as the body. It runs on the calling thread, and the overload above calls it
     * from its own executor.
     */
    protected Result update(final String key, final JSONArray value) {
        String methodIdentifier = "UserPreference.update";
        String url = CyrizoPreferences.API_USER_PREF + "/" + key;
        // Update request
        Result result = FlyAway.put(context, url, value.toString(), null, methodIdentifier, null);
        // Doesn't exist we create a new one
        if (result.getStatus() == RequestStatus.NOT_FOUND) {
            Result resultPost = FlyAway.post(context, url, value.toString(), null, methodIdentifier, null);
            
            if (resultPost.getStatus() == RequestStatus.NOT_FOUND) {
                JSONObject requestBody = new JSONObject();
                try {
                    JSONObject data = new JSONObject();
                    // The array is nested as structured JSON, so ["a","b"] is posted as
                    // {"data":{"key":["a","b"]}}.
                    data.put(key, value);
                    requestBody.put("data", data);
                } catch (JSONException ignored) {}
                
                String json = requestBody.toString();
                
                return FlyAway.post(context, CyrizoPreferences.API_USER_PREF, json, null, methodIdentifier, null);
            } else {
                return resultPost;
            }
        }
        return result;
    }
    
    protected enum PreferencesType {
        IS_INTEGER,
        IS_STRING,
        IS_BOOLEAN,
        IS_OBJECT,
        IS_OBJECT_LIST,
        IS_LONG,
        IS_DOUBLE
    }
}
