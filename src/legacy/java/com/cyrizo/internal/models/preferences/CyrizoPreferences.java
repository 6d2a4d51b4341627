/*
 * Stores and reads a user's preferences through a remote REST endpoint, one key per path segment
 * under a shared base path. Each public getter or putter hands off to a protected worker. The
 * worker creates its own single-thread executor, makes the blocking FlyAway call on it, and
 * reports through a BasicResult or ObjectResult built with that executor and this instance's
 * Handler; the result object is returned at once. Reads turn the response text into the requested
 * type. Writes try PUT on the key, then POST on the key, then POST of a {"data":{key:value}}
 * object to the base path, each step only after the one before answered NOT_FOUND.
 */
package com.cyrizo.internal.models.preferences;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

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
 * The UserPreferences is the global user preferences subcomponent of the client SDK
 *
 */
public class CyrizoPreferences {

    /**
     * Base path for every request. A key is appended as "/key", and the base alone addresses the
     * whole preference set, both for clear and for the last-resort create.
     */
    static final String API_USER_PREF = "/kernel/userpref";
    /**
     * Content type for scalar and string values, which are sent as plain text; object and
     * object-list writes use a JSON content type instead.
     */
    static MediaType MEDIA_TYPE_PLAIN
            = MediaType.parse("text/plain; charset=utf-8");
    /**
     * Tells update how to encode the body. IS_STRING decides between raw JSON and a quoted string,
     * and each constant chooses how the value is parsed when the root-level create object is
     * built. The list putters other than putObjectList go through the JSONArray overload of update
     * and do not use this enum.
     */
    protected enum PreferencesType{
        IS_INTEGER,
        IS_STRING,
        IS_BOOLEAN,
        IS_OBJECT,
        IS_OBJECT_LIST,
        IS_LONG,
        IS_DOUBLE
    }
    /**
     * Tag added to the log line when the fallback create body cannot be built.
     */
    private static final String TAG = "FlyPrefs";

    /**
     * Every public method passes this context to the workers; the worker methods take a context
     * parameter, but callers inside this class always supply this one.
     */
    private Context context;
    /**
     * Handed to every result object this class creates, together with that call's own executor.
     */
    private Handler handler;

    /**
     * Binds the handler to the main looper, so result objects get the UI thread's handler unless
     * the other constructor is used.
     */
    public CyrizoPreferences(Context context){
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Lets the caller choose which Handler the result objects receive.
     */
    public CyrizoPreferences(Context context, Handler handler){
        this.context = context;
        this.handler = handler;
    }

    /**
     * Passes a null key to delete, which sends DELETE to the base path and so addresses every
     * preference at once; a NOT_FOUND answer still counts as success.
     */
    public BasicResult clear(BasicResultCallback callback) {
        return this.delete(context, null, callback);
    }

    /**
     * Boolean.valueOf returns true only for "true" in any letter case, so a stored "yes" or "1"
     * reads as false rather than failing; a missing key gives defaultValue.
     */
    public ObjectResult<Boolean> getBoolean(String key, boolean defaultValue, ObjectResultCallback<Boolean> callback){
        return get(context, key, defaultValue, Boolean.class, callback);

    }

    public ObjectResult<ArrayList<Boolean>> getBooleanList(String key, ObjectResultCallback<ArrayList<Boolean>> callback){
        return getList(context, key, Boolean.class, callback);
    }

    public Context getContext() {
        return context;
    }

    /**
     * A missing key gives defaultValue. Text that Double.valueOf cannot parse ends as a failed
     * result carrying the NumberFormatException message.
     */
    public ObjectResult<Double> getDouble(String key, double defaultValue, ObjectResultCallback<Double> callback){
        return get(context, key, defaultValue, Double.class, callback);
    }

    public ObjectResult<ArrayList<Double>> getDoubleList(String key, ObjectResultCallback<ArrayList<Double>> callback){
        return getList(context, key, Double.class, callback);
    }

    protected Handler getHandler() { return handler; }

    /**
     * Integer.valueOf rejects text such as "4.0", so a value written by putDouble under the same
     * key reads as a failure, not as a truncated number.
     */
    public ObjectResult<Integer> getInt(String key, int defaultValue, ObjectResultCallback<Integer> callback){
        return get(context, key, defaultValue, Integer.class, callback);
    }

    public ObjectResult<ArrayList<Integer>> getIntList(String key, ObjectResultCallback<ArrayList<Integer>> callback){
        return getList(context, key, Integer.class, callback);
    }

    public ObjectResult<Long> getLong(String key, long defaultValue, ObjectResultCallback<Long> callback){
        return get(context, key, defaultValue, Long.class, callback);
    }

    public ObjectResult<ArrayList<Long>> getLongList(String key, ObjectResultCallback<ArrayList<Long>> callback){
        return getList(context, key, Long.class, callback);
    }

    /**
     * Unlike the scalar getters, a missing key fails with NotFoundException instead of giving a
     * default. The type needs a no-argument constructor that newInstance can call.
     */
    public <T extends JsonParser> ObjectResult<T> getObject(String key, Class<T> type, ObjectResultCallback<T> callback ){
        return getJson(context, key, type, callback);
    }

    /**
     * A missing key gives an empty list. Every stored element must be a JSON object, or the whole
     * read fails with InvalidJsonFormatException.
     */
    public <T extends JsonParser> ObjectResult<ArrayList<T>> getObjectList(String key, Class<T> type, ObjectResultCallback<ArrayList<T>> callback){
        return getJsonList(context, key, type, callback);
    }

    public ObjectResult<String> getString(String key, String defaultValue, ObjectResultCallback<String> callback){
        return get(context, key, defaultValue, String.class, callback);
    }

    public ObjectResult<ArrayList<String>> getStringList(String key, ObjectResultCallback<ArrayList<String>> callback){
        return getList(context, key, String.class, callback);
    }

    /**
     * Booleans, doubles, ints and longs are sent as their Java text form, e.g. true becomes
     * "true". The type tag lets the root fallback parse the text back into a JSON boolean or
     * number.
     */
    public BasicResult putBoolean(String key, boolean value, BasicResultCallback callback){
        return this.update(context, key, RequestBody.create(MEDIA_TYPE_PLAIN, Boolean.toString(value)), callback, PreferencesType.IS_BOOLEAN);
    }

    /**
     * Sent as a JSON array through the JSONArray overload of update, which has no type tag and no
     * string quoting; an empty list is sent as [].
     */
    public BasicResult putBooleanList(String key, ArrayList<Boolean> values, BasicResultCallback callback){
        return putInternalArrayList(key, values, callback);
    }

    public BasicResult putDouble(String key, double value, BasicResultCallback callback){
        return this.update(context, key, RequestBody.create(MEDIA_TYPE_PLAIN, Double.toString(value)), callback, PreferencesType.IS_DOUBLE);
    }

    public BasicResult putDoubleList(String key, ArrayList<Double> values, BasicResultCallback callback){
        return putInternalArrayList(key, values, callback);
    }

    public BasicResult putInt(String key, int value, BasicResultCallback callback){
        return this.update(context, key, RequestBody.create(MEDIA_TYPE_PLAIN, Integer.toString(value)), callback, PreferencesType.IS_INTEGER);
    }

    public BasicResult putIntList(String key, ArrayList<Integer> values, BasicResultCallback callback){
        return putInternalArrayList(key, values, callback);
    }

    /**
     * Sends the int's decimal text tagged IS_LONG, so the root fallback parses it with
     * Long.parseLong. For any int the request is the same as from the long overload.
     */
    @Deprecated
    public BasicResult putLong(String key, int value, BasicResultCallback callback){
        return this.update(context, key, RequestBody.create(MEDIA_TYPE_PLAIN, Integer.toString(value)), callback, PreferencesType.IS_LONG);
    }

    public BasicResult putLong(String key, long value, BasicResultCallback callback){
        return this.update(context, key, RequestBody.create(MEDIA_TYPE_PLAIN, Long.toString(value)), callback, PreferencesType.IS_LONG);
    }

    public BasicResult putLongList(String key, ArrayList<Long> values, BasicResultCallback callback){
        return putInternalArrayList(key, values, callback);
    }

    /**
     * The object's JSON text goes out with a JSON content type. On the root fallback, update
     * stores it as a nested object, or as an array, or as plain string if it parses as neither.
     */
    public BasicResult putObject(String key, JsonParser value, BasicResultCallback callback){
        RequestBody json = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), value.toJson().toString());
        return this.update(context, key, json, callback, PreferencesType.IS_OBJECT);
    }

    /**
     * Each element's toJson result becomes one entry of a JSON array, and an empty list sends [].
     * IS_OBJECT_LIST makes the root fallback store the text as a JSONArray.
     */
    public BasicResult putObjectList(String key, ArrayList<? extends JsonParser> values, BasicResultCallback callback){
        JSONArray array = new JSONArray();
        for (JsonParser value : values)  array.put(value.toJson());
        RequestBody json = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), array.toString());
        return this.update(context, key, json, callback, PreferencesType.IS_OBJECT_LIST);
    }

    public BasicResult putString(String key, String value, BasicResultCallback callback){
        // Text that parses as a JSON object or array is kept untouched. Anything else loses its
        // newlines and tabs and is trimmed, e.g. " hi\n" becomes "hi"; update later sends that
        // text as a quoted JSON string.
        String valueFilter = value;
        try {
            // Only whether parsing succeeds matters here; the parsed objects are discarded.
            JSONObject object = new JSONObject(value);
        }
        catch (JSONException e){
            try{
                JSONArray array =  new JSONArray(value);
            }
            catch (JSONException nothing) {
                valueFilter = value.replace("\n","").replace("\t","").trim();
            }
        }
        return this.update(context, key, RequestBody.create(MEDIA_TYPE_PLAIN, valueFilter), callback, PreferencesType.IS_STRING);
    }

    public BasicResult putStringList(String key, ArrayList<String> values, BasicResultCallback callback){
        return putInternalArrayList(key, values, callback);
    }

    /**
     * A non-null key limits the DELETE to that one preference. Deleting a key the server does not
     * have still counts as success.
     */
    public BasicResult remove(String key, BasicResultCallback callback) {
        return this.delete(context, key, callback);
    }

    /**
     * The DELETE runs on a new single-thread executor owned by the returned result. COMPLETED and
     * NOT_FOUND both end in setSuccess, any other status is passed through setResult, and a
     * CyrizoException becomes a failure.
     */
    protected BasicResult delete(@NonNull final Context context, final String key, final BasicResultCallback callback){
        final ExecutorService executorService = Executors.newSingleThreadExecutor();
        final BasicResult request = new BasicResult(callback, this.handler, executorService);
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // Both clear and remove use this same identifier.
                String methodIdentifier = "UserPreference.clear";
                try{
                    String url = API_USER_PREF;
                    if(key != null) url += "/" + key;
                    Result deleteUserPref = FlyAway.delete(context, url, methodIdentifier, null);
                    if(deleteUserPref.getStatus()  == RequestStatus.COMPLETED || deleteUserPref.getStatus() == RequestStatus.NOT_FOUND){
                        request.setSuccess();
                        return;
                    }
                    request.setResult(deleteUserPref);
                }
                catch (CyrizoException e){
                    request.setFailed(e);
                }
            }
        });
        return request;
    }

    /**
     * The response text is converted by the first class test that matches, in the order String,
     * Integer, Boolean, Double, Long; any other class fails with InvalidJsonFormatException. E.g.
     * with Integer, body "42" gives 42, while body "4.2" throws NumberFormatException, which the
     * general catch turns into a CyrizoException carrying its message. NOT_FOUND gives
     * defaultValue, and other statuses pass to setResult.
     */
    protected <T> ObjectResult<T> get(@NonNull final Context context, final String key, final T defaultValue , final Class<T> clazz, ObjectResultCallback<T> callback){
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        final ObjectResult<T> request = new ObjectResult<>(callback, this.handler, executorService);
        executorService.execute(new Runnable()
        {
            @Override
            public void run() {
                try {
                    String url = API_USER_PREF + "/" + key;
                    String methodIdentifier = "UserPreference.get";
                    Result<T> getUserPrefs = FlyAway.get(context, url, null, methodIdentifier, null);
                    if(getUserPrefs.getStatus() == RequestStatus.COMPLETED){
                        String response = getUserPrefs.getResultAsString();
                        // isAssignableFrom is true when clazz is the named type or a supertype, so
                        // a broad clazz such as Object takes the String branch first.
                        if (clazz.isAssignableFrom(String.class))
                            request.setSuccess((T) response);
                        else if (clazz.isAssignableFrom(Integer.class))
                            request.setSuccess((T) Integer.valueOf(response));
                        else if (clazz.isAssignableFrom(Boolean.class))
                            request.setSuccess((T) Boolean.valueOf(response));
                        else if (clazz.isAssignableFrom(Double.class))
                            request.setSuccess((T) Double.valueOf(response));
                        else if (clazz.isAssignableFrom(Long.class))
                            request.setSuccess((T) Long.valueOf(response));
                        else {
                            Logger.e("CyrizoPreferences : InvalidJsonFormatException :" + key);
                            request.setFailed(new InvalidJsonFormatException());
                        }
                        // Returning here keeps the COMPLETED case from also reaching setResult
                        // below.
                        return;
                    }
                    // A missing key is not an error for scalar reads: the caller's default is
                    // reported as success.
                    if(getUserPrefs.getStatus() == RequestStatus.NOT_FOUND){
                        request.setSuccess(defaultValue);
                        return;
                    }
                    // Any other status is handed to setResult together with the raw Result.
                    request.setResult(getUserPrefs);
                } catch (CyrizoException e) {
                    request.setFailed(e);
                } catch (Exception exception){
                    request.setFailed(new CyrizoException(exception.getMessage()));
                }
            }
        });
        return request;
    }

    /**
     * The response text is loaded into a fresh instance made with clazz.newInstance and filled by
     * fromJson. Reflection errors and ClassCastException become InvalidJsonFormatException.
     * NOT_FOUND becomes a NotFoundException failure rather than a value.
     */
    protected <T extends JsonParser> ObjectResult<T> getJson(@NonNull final Context context, final String key , final Class<T> clazz, ObjectResultCallback<T> callback){
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        final ObjectResult<T> request = new ObjectResult<>(callback, this.handler, executorService);
        executorService.execute(new Runnable()
        {
            @Override
            public void run() {
                try {
                    String url = API_USER_PREF + "/" + key;
                    String methodIdentifier = "UserPreference.get";
                    Result<T> getUserPrefs = FlyAway.get(context, url, null, methodIdentifier, null);
                    if(getUserPrefs.getStatus() == RequestStatus.COMPLETED){
                        String response = getUserPrefs.getResultAsString();

                        try {
                            // newInstance needs an accessible no-argument constructor; otherwise
                            // the InstantiationException or IllegalAccessException is caught
                            // below.
                            T newInstance = clazz.newInstance();
                            newInstance.fromJson(response);
                            request.setSuccess(newInstance);
                        } catch (ClassCastException | InstantiationException | IllegalAccessException e) {
                            request.setFailed(new InvalidJsonFormatException());
                        }
                        return;
                    }
                    if(getUserPrefs.getStatus() == RequestStatus.NOT_FOUND){
                        request.setFailed(new NotFoundException());
                        return;
                    }

                    request.setResult(getUserPrefs);
                } catch (CyrizoException e) {
                    request.setFailed(e);
                }
            }
        });
        return request;
    }

    /**
     * Expects the stored text to be a JSON array of objects. Each element is turned back into its
     * string form and parsed by a new clazz instance, in array order. A missing key gives an empty
     * list, while a non-array response or a non-object element makes the whole read fail with
     * InvalidJsonFormatException.
     */
    protected <T extends JsonParser> ObjectResult<ArrayList<T>> getJsonList(@NonNull final Context context, final String key, final Class<T> clazz, ObjectResultCallback<ArrayList<T>> callback){
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        final ObjectResult<ArrayList<T>> request = new ObjectResult<>(callback, this.handler, executorService);
        executorService.execute(new Runnable()
        {
            @Override
            public void run() {
                try {
                    String url = API_USER_PREF + "/" + key;
                    String methodIdentifier = "UserPreference.get";
                    Result<ArrayList<T>> getUserPrefs = FlyAway.get(context, url, null, methodIdentifier, null);
                    if(getUserPrefs.getStatus() == RequestStatus.COMPLETED){
                        String response = getUserPrefs.getResultAsString();
                        try {
                            ArrayList<T> listOfObjects = new ArrayList<>();
                            JSONArray array = new JSONArray(response);
                            for (int i = 0; i < array.length(); i ++) {
                                T newInstance = clazz.newInstance();
                                // getJSONObject throws JSONException when an element is not an
                                // object, e.g. a bare number, and that fails the whole list.
                                newInstance.fromJson(array.getJSONObject(i).toString());
                                listOfObjects.add(newInstance);
                            }
                            request.setSuccess(listOfObjects);
                        } catch (JSONException | ClassCastException | InstantiationException | IllegalAccessException e) {
                            request.setFailed(new InvalidJsonFormatException());
                        }
                        return;
                    }
                    if(getUserPrefs.getStatus() == RequestStatus.NOT_FOUND){
                        request.setSuccess(new ArrayList<T>());
                        return;
                    }
                    request.setResult(getUserPrefs);
                } catch (CyrizoException e) {
                    request.setFailed(e);
                }
            }
        });
        return request;
    }

    /**
     * Elements are added as whatever JSONArray.get returns for each entry, except that long and
     * double elements are read in the caller's type. A missing key gives an empty list, not a
     * failure.
     */
    protected <T> ObjectResult<ArrayList<T>> getList(@NonNull final Context context, final String key , final Class<T> clazz, ObjectResultCallback<ArrayList<T>> callback){
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        final ObjectResult<ArrayList<T>> request = new ObjectResult<>(callback, this.handler, executorService);
        executorService.execute(new Runnable()
        {
            @Override
            public void run() {
                try {
                    String url = API_USER_PREF + "/" + key;
                    String methodIdentifier = "UserPreference.get";
                    Result<ArrayList<T>> getUserPrefs = FlyAway.get(context, url, null, methodIdentifier, null);
                    if(getUserPrefs.getStatus() == RequestStatus.COMPLETED){
                        String response =getUserPrefs.getResultAsString();
                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            ArrayList<T> listOfItems = new ArrayList<>();
                            // getLong and getDouble throw JSONException for an element they cannot
                            // convert, which ends as InvalidJsonFormatException for the whole
                            // list.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // The parser gives 3 as an Integer, so long and double elements
                                // are read in the caller's type.
                                listOfItems.add((T) (clazz == Long.class ? jsonArray.getLong(i) : clazz == Double.class ? jsonArray.getDouble(i) : jsonArray.get(i)));
                            }
                            request.setSuccess(listOfItems);
                        } catch (JSONException | ClassCastException e) {
                            request.setFailed(new InvalidJsonFormatException());
                        }
                        return;
                    }
                    if(getUserPrefs.getStatus() == RequestStatus.NOT_FOUND){
                        request.setSuccess(new ArrayList<T>());
                        return;
                    }
                    request.setResult(getUserPrefs);
                } catch (CyrizoException e) {
                    request.setFailed(e);
                }
            }
        });
        return request;
    }

    /**
     * Uses this instance's context. Each value is added with JSONArray.put, so booleans, numbers
     * and strings keep their JSON types, e.g. [1,2] for ints or ["a","b"] for strings.
     */
    protected <T> BasicResult putInternalArrayList( String key, ArrayList<T> values, BasicResultCallback callback){
        JSONArray jsonArray = new JSONArray();
        for(T value : values)
                jsonArray.put(value);
        return update(context, key, jsonArray, callback);
    }

    /**
     * Runs a three-step write on a new executor. It sends PUT to the key's URL; only if that
     * answers NOT_FOUND, it sends POST to the same URL; only if that also answers NOT_FOUND, it
     * sends POST to the base path with a {"data":{key:value}} object. The first step that gives
     * another status ends the chain and goes to setResult. E.g. putInt("age", 5) sends PUT .../age
     * with body 5, and if both key calls return NOT_FOUND it posts {"data":{"age":5}}.
     */
    protected BasicResult update( @NonNull final Context context, final String key, final RequestBody value, final BasicResultCallback callback, final PreferencesType preferencesType ) {
        final ExecutorService executorService = Executors.newSingleThreadExecutor();
        final BasicResult request = new BasicResult(callback, this.handler, executorService);
        executorService.execute(() -> {
            String methodIdentifier = "UserPreference.update";
            String url = API_USER_PREF + "/" + key;
            try
            {
                Result putUserPrefs;
                String newString = "";
                // The body's text is copied into newString because the string path and the root
                // fallback need the value as text, not as a RequestBody.
                Buffer buffer = new Buffer();
                try{
                    value.writeTo(buffer);
                }catch ( IOException e ){
                }
                newString = buffer.readUtf8();
                // For strings, the text is sent raw when it parses as a JSON object or array, and
                // as a quoted JSON string otherwise, e.g. hi goes out as "hi" with the quotes
                // while {"a":1} goes unchanged. Other types send the original RequestBody with its
                // media type.
                if( preferencesType == PreferencesType.IS_STRING ){
                   try{
                       JSONObject object = new JSONObject(newString);
                       putUserPrefs = FlyAway.put(context, url, newString, null, methodIdentifier, null );
                   }
                   catch (JSONException e){
                       try{
                           JSONArray array =  new JSONArray(newString);
                           putUserPrefs = FlyAway.put(context, url, newString, null, methodIdentifier, null );
                       }
                       catch (JSONException nothing) {
                           putUserPrefs = FlyAway.put(context, url, JSONObject.quote(newString), null, methodIdentifier, null );
                       }
                   }
                }else
                    putUserPrefs = FlyAway.put(context, url, value, null, methodIdentifier, null);
                // Only NOT_FOUND moves on to creation; a success or any other error stops the
                // chain here.
                if( putUserPrefs.getStatus() == RequestStatus.NOT_FOUND )
                {
                    Result createUserPrefs;
                    // Repeats the same raw-or-quoted choice, so the POST body matches what the PUT
                    // sent.
                    if( preferencesType == PreferencesType.IS_STRING ) {
                        try{
                            JSONObject object = new JSONObject(newString);
                            createUserPrefs = FlyAway.post(context, url, newString, null, methodIdentifier, null );
                        }
                        catch (JSONException e){
                            try{
                                JSONArray array =  new JSONArray(newString);
                                createUserPrefs = FlyAway.post(context, url, newString, null, methodIdentifier, null );
                            }
                            catch (JSONException nothing) {
                                createUserPrefs = FlyAway.post(context, url, JSONObject.quote(newString), null, methodIdentifier, null );
                            }
                        }
                    }
                    else
                        createUserPrefs = FlyAway.post(context, url, value, null, methodIdentifier, null);
                    // The key's URL answered NOT_FOUND twice, so the value is written into a new
                    // object under the base path.
                    if( createUserPrefs.getStatus() == RequestStatus.NOT_FOUND )
                    {
                        JSONObject rootObject = new JSONObject();
                        JSONObject object = new JSONObject();
                        try
                        {
                            // The text is parsed back to the tagged type so the JSON holds a real
                            // number or boolean, e.g. IS_BOOLEAN with "true" gives {"key":true},
                            // not the string "true".
                            switch ( preferencesType )
                            {
                                case IS_INTEGER:
                                    object.put( key, Integer.parseInt( newString ) );
                                    break;
                                case IS_BOOLEAN:
                                    object.put( key, Boolean.parseBoolean( newString ) );
                                    break;
                                case IS_DOUBLE:
                                    object.put( key, Double.parseDouble( newString ) );
                                    break;
                                case IS_LONG:
                                    object.put( key, Long.parseLong( newString ) );
                                    break;
                                case IS_OBJECT_LIST:
                                    object.put( key, new JSONArray( newString ) );
                                    break;
                                case IS_OBJECT:
                                // Objects and strings try a JSON object, then an array, then fall
                                // back to the plain text, which JSONObject stores as a JSON
                                // string.
                                case IS_STRING:
                                    try{
                                        object.put( key, new JSONObject( newString ) );
                                    }
                                    catch (JSONException e){
                                        try{
                                            object.put( key, new JSONArray( newString ) );
                                        }
                                        catch (JSONException nothing) {
                                            object.put( key, newString );
                                        }
                                    }
                                    break;
                            }

                            rootObject.put( "data", object );
                        }
                        catch ( JSONException e ){
                            // The error is only logged, and the POST below still runs with
                            // whatever rootObject holds at that point.
                            Logger.appendTag(TAG).e("JsonException thrown");
                        }
                        String body = rootObject.toString();

                        // The status of this last POST decides the outcome, whatever it is.
                        Result createRootUserPrefs = FlyAway.post(context, API_USER_PREF, body, null, methodIdentifier, null);
                        request.setResult(createRootUserPrefs);
                    }
                    else
                        request.setResult(createUserPrefs);
                }
                else
                    request.setResult(putUserPrefs);
            }
            catch (CyrizoException e){
                request.setFailed(e);
            }
        });
        return request;
    }



    /**
     * Async wrapper for the blocking JSONArray update below. It runs on its own executor and
     * passes the returned Result to setResult, so a CyrizoException arrives as a Result rather
     * than through setFailed. The context parameter is not passed on, because the blocking version
     * uses the instance's context.
     */
    protected BasicResult update(@NonNull final Context context, final String key, final JSONArray value, final BasicResultCallback callback){
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        final BasicResult request = new BasicResult(callback, this.handler, executorService);
        executorService.execute(new Runnable()
        {
            @Override
            public void run() {
                request.setResult(update(key, value));

            }
        });
        return request;
    }

    /**
     * Blocking version of the three-step write, running on the calling thread. It uses this
     * instance's context, and a CyrizoException is returned inside a Result instead of being
     * thrown.
     */
    protected Result update(final String key, final JSONArray value){
        String methodIdentifier = "UserPreference.update";
        String url = API_USER_PREF + "/" + key;
        try
        {

            // The array's JSON text is sent as is, e.g. [1,2], with no quoting or type tag.
            Result putUserPrefs = FlyAway.put(context, url, value.toString(), null, methodIdentifier, null);
            // Follows the same order as the RequestBody overload: PUT, then POST to the key, then
            // POST of {"data":{key:array}} to the base path, each only after NOT_FOUND.
            if( putUserPrefs.getStatus() == RequestStatus.NOT_FOUND )
            {
                Result createUserPrefs = FlyAway.post(context, url, value.toString(), null, methodIdentifier, null);
                if( createUserPrefs.getStatus() == RequestStatus.NOT_FOUND )
                {
                    JSONObject rootObject = new JSONObject();
                    try
                    {
                        JSONObject object = new JSONObject();
                        // The array is nested as a JSON array value, not as its text.
                        object.put( key, value );
                        rootObject.put( "data", object );
                    }
                    catch ( JSONException e )
                    {

                    }
                    // If a put above threw, rootObject has no "data" entry and the body is {}.
                    String body = rootObject.toString();

                    return FlyAway.post(context, API_USER_PREF, body, null, methodIdentifier, null);
                }
                else
                    return (createUserPrefs);
            }
            else
                return (putUserPrefs);
        }
        catch (CyrizoException e){
            // The exception travels inside a Result with an empty string as its second argument,
            // so callers check the Result instead of catching anything.
            return (new Result(e,""));
        }
    }
}
