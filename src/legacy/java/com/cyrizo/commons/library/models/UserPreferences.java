package com.cyrizo.commons.library.models;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.cyrizo.commons.library.api.FlyAway;
import com.cyrizo.commons.library.api.results.BasicResult;
import com.cyrizo.commons.library.api.results.ObjectResult;
import com.cyrizo.commons.library.api.results.callbacks.BasicResultCallback;
import com.cyrizo.commons.library.api.results.callbacks.ObjectResultCallback;
import com.cyrizo.commons.library.deserializations.DeserializeUserPref;
import com.cyrizo.commons.library.exceptions.CyrizoException;
import com.cyrizo.commons.library.http.RequestStatus;
import com.cyrizo.commons.library.models.internal.Result;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Subclasses define the JSON form of a user's preferences. The static methods run each request on
 * a background thread and deliver the result on the main thread.
 */
public abstract class UserPreferences {

    /**
     * One path serves GET, PUT, POST and DELETE, so it must stay in step for all four operations.
     */
    static final String API_USER_PREF = "/kernel/userpref";

    public abstract JSONObject toJSON();

    public abstract void fromJSON(String json);

    /**
     * Will retrieve the logged in user's {@link UserPreferences} from API.
     * <p><b>Developer Notes:</b><br>
     * If no preferences are stored yet and a <code>defaultsObject</code> is given, the defaults are created on the
     * server and the result of that creation is returned. Without defaults, a successful result with no response
     * is returned instead.
     * </p>
     *
     * @param context      the application context
     * @param classObject To deserialize the retrieved user preferences,
     *                     the deserializer has to know the specific {@link UserPreferences} implementation.
     *                     In order to do that, a {@link Class} object needs to be provided
     *                    to reflect upon.
     * @param defaultsObject the {@link UserPreferences} defaults to create on the server if none exist yet.
     * @param callback     the request's callback object
     * @return a reference to the request's {@link ObjectResult}
     */
    public static ObjectResult<UserPreferences> get(@NonNull final Context context,
                                                    @NonNull final Class classObject,
                                                    final UserPreferences defaultsObject,
                                                    ObjectResultCallback<UserPreferences> callback) {
        // Results are posted to the main looper so setResult and setFailed always run on the main
        // thread, whatever thread called get.
        final Handler handler = new Handler(Looper.getMainLooper());
        // Each call gets its own single-thread executor, so concurrent get, edit and clear calls
        // do not queue behind each other.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        final ObjectResult<UserPreferences> request = new ObjectResult<>(context, callback, executorService);
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // The deserializer is built from the defaults' runtime class when defaults are
                // given, so classObject is only used when defaultsObject is null.
                final DeserializeUserPref deserializer = defaultsObject != null ?
                        new DeserializeUserPref<>(defaultsObject.getClass()) :
                        new DeserializeUserPref<UserPreferences>(classObject);

                final String methodIdentifier = "Self.get";
                try {
                    final Result<UserPreferences> getUserPrefs = FlyAway.get(
                            context,
                            API_USER_PREF,
                            deserializer,
                            methodIdentifier,
                            UserPreferences.class
                    );
                    // NOT_FOUND means no preferences are stored for this user yet. Any other
                    // status, including other errors, is passed through unchanged below.
                    if (getUserPrefs.getStatus() == RequestStatus.NOT_FOUND) {
                        if (defaultsObject != null) {
                            // The defaults are serialized with the same deserializer that parses
                            // the POST response, so the request body and the parsed result use one
                            // class.
                            String jsonBody = deserializer.toJson(defaultsObject).toString();
                            final Result<UserPreferences> createUserPrefs = FlyAway.post(
                                    context,
                                    API_USER_PREF,
                                    jsonBody,
                                    deserializer,
                                    methodIdentifier,
                                    UserPreferences.class);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    request.setResult(createUserPrefs);
                                }
                            });
                        } else {
                            // With no defaults, a missing record is reported as a 200 result with
                            // a null response, so the callback sees success without an object
                            // rather than a failure.
                            final Result<UserPreferences> result = new Result<>(200, "");
                            result.setResponse(null);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    request.setResult(result);
                                }
                            });
                        }
                    } else {
                        // Every status except NOT_FOUND reaches the callback as-is, so error
                        // statuses here go through setResult, not setFailed.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                request.setResult(getUserPrefs);
                            }
                        });
                    }
                } catch (final CyrizoException e) {
                    // Only CyrizoException becomes a failure here; a response that arrives with
                    // an error status is delivered through setResult.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            request.setFailed(e);
                        }
                    });
                }
            }
        });
        // This returns before the network work finishes; the outcome arrives later through the
        // callback on the main thread.
        return request;
    }

    /**
     * Will edit the logged in user's {@link UserPreferences} from API.
     * <p><b>Developer Notes:</b><br>
     * If the server has no preferences for this user yet, they are created from <code>object</code> instead.
     * </p>
     *
     * @param context      the application context
     * @param object       the new settings to be applied to this user.
     * @param callback     the request's callback object
     * @return a reference to the request's {@link ObjectResult}
     */
    public static ObjectResult<UserPreferences> edit(@NonNull final Context context,
                                                     @NonNull final UserPreferences object,
                                                     ObjectResultCallback<UserPreferences> callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        final ObjectResult<UserPreferences> request = new ObjectResult<>(context, callback, executorService);
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // The runtime class of object drives both serializing the body and parsing the
                // response, so the result has the caller's concrete subclass type.
                final DeserializeUserPref deserializer = new DeserializeUserPref<>(object.getClass());
                final String methodIdentifier = "Self.edit";
                final String body = deserializer.toJson(object).toString();
                try {
                    final Result<UserPreferences> editUserPrefs = FlyAway.put(
                            context,
                            API_USER_PREF,
                            body,
                            deserializer,
                            methodIdentifier,
                            UserPreferences.class
                    );
                    // If the server has no record to update, the same object is created with a
                    // POST, so edit also works for a user with no stored preferences.
                    if (editUserPrefs.getStatus() == RequestStatus.NOT_FOUND) {
                        String jsonBody = deserializer.toJson(object).toString();
                        final Result<UserPreferences> createUserPrefs = FlyAway.post(
                                context,
                                API_USER_PREF,
                                jsonBody,
                                deserializer,
                                methodIdentifier,
                                UserPreferences.class);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                request.setResult(createUserPrefs);
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                request.setResult(editUserPrefs);
                            }
                        });
                    }
                } catch (final CyrizoException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            request.setFailed(e);
                        }
                    });
                }
            }
        });
        return request;
    }

    /**
     * Will clear the logged in user's {@link UserPreferences} from API.
     *
     * @param context  the application context
     * @param callback the request's callback object
     * @return a reference to the request's {@link BasicResult}
     */
    public static BasicResult clear(@NonNull final Context context, BasicResultCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        final BasicResult request = new BasicResult(context, callback, executorService);
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                final String methodIdentifier = "Self.clear";
                try {
                    // No deserializer is passed, so the result carries a status but no parsed
                    // preferences.
                    final Result<UserPreferences> deleteUserPrefs = FlyAway.delete(
                            context,
                            API_USER_PREF,
                            methodIdentifier,
                            null
                    );
                    // The delete result is delivered whatever its status, with no NOT_FOUND
                    // handling as in get and edit.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            request.setResult(deleteUserPrefs);
                        }
                    });
                } catch (final CyrizoException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            request.setFailed(e);
                        }
                    });
                }
            }
        });
        return request;
    }
}
