/*
 * Keeps a local database list of values for each preference key in step with a list stored on the
 * server. Adds and removes change local rows first, then read back every string the DAO returns
 * for the key and send them all as one JSON array through the inherited update; if that fails, the
 * local change is undone. Adds and removes share one single-thread executor and so run in call
 * order. Reads, clear and reset each start their own short-lived executor and so are not ordered
 * against writes. Every result reaches the caller only by being posted through the handler, so
 * with no handler the database work still happens but no callback runs.
 */
package com.cyrizo.internal.models.preferences;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.cyrizo.commons.library.api.results.callbacks.BasicResultCallback;
import com.cyrizo.commons.library.api.results.callbacks.ObjectResultCallback;
import com.cyrizo.commons.library.exceptions.CyrizoException;
import com.cyrizo.commons.library.http.RequestStatus;
import com.cyrizo.commons.library.models.internal.Result;
import com.cyrizo.internal.db.CommonsDatabase;
import com.cyrizo.internal.db.models.Preference;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

/**
 * <i><b>For Internal use only.</b></i><br><br>
 * <p>
 * Wrapper class to handle the Context Hub Preferences backend system.
 *
 */
public class CyrizoFavourite extends CyrizoPreferences {

    /**
     * Adds and removes run one at a time in call order, so the list each one sends reaches the
     * server after the lists of earlier calls.
     */
    private static final ExecutorService WRITE_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Constructor for Prefs Manager
     */
    public CyrizoFavourite(Context context) {
        // Uses a handler on the main looper, so every callback from this instance runs on the UI
        // thread.
        super(context, new Handler(Looper.getMainLooper()));
    }

    /**
     * Callbacks are posted through the given handler; wherever getHandler() returns null, no
     * callback is posted at all.
     */
    public CyrizoFavourite(Context context, Handler handler) {
        super(context, handler);
    }

    /**
     * Adds a key:value entry to user preferences
     *
     * @param key      User preference key
     * @param value    The value of the key you wish to add
     * @param callback A callback to handle the result
     */
    public void add(final String key, final String value, final BasicResultCallback callback) {
        // Calls share one executor, so two calls made back to back run in order.
        WRITE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // A value already stored for the key counts as success and makes no server call,
                // so repeating an add costs nothing.
                if (containsDB(key, value)) {
                    if (getHandler() != null) {
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onSuccess();
                                }
                            }
                        });
                    }
                    return;
                }
                // Wraps the single value in a list so that this overload and the list overload
                // share one save path.
                List<Preference> listOfPreferences = new ArrayList<>();
                listOfPreferences.add(new Preference(key, value));
                save(key, listOfPreferences, callback);
            }
        });
    }

    /**
     * Adds a key:value entry to user preferences
     *
     * @param key                  User preference key
     * @param values               The values of the key you wish to add
     * @param callback             A callback to handle the result
     * @param overrideLocalStorage True to sync with the backend even when no new values were
     *                             added locally, false otherwise
     */
    public void add(final String key,
                    final List<String> values,
                    final BasicResultCallback callback,
                    final boolean overrideLocalStorage) {

        // Calls share one executor, so two calls made back to back run in order.
        WRITE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Only values not yet in the database are queued. The check reads only the
                // database, so a value given twice in values and not yet stored is queued twice.
                List<Preference> listOfPreferences = new ArrayList<>();
                for (String value : values) {
                    if (!containsDB(key, value)) {
                        listOfPreferences.add(new Preference(key, value));
                    }
                }

                // With values ["a","b"] both already stored, false posts success without a server
                // call, while true calls save with an empty list, which inserts nothing and
                // resends the full stored list.
                if (overrideLocalStorage || !listOfPreferences.isEmpty()) {
                    save(key, listOfPreferences, callback);
                } else if (getHandler() != null && callback != null) {
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess();
                        }
                    });

                }
            }
        });
    }

    /**
     * Blocks its thread through the insert, the read-back and the server call; it is only called
     * from tasks on WRITE_EXECUTOR, so the caller's thread never waits.
     */
    private void save(String key, List<Preference> listOfPreferences, final BasicResultCallback callback) {
        CommonsDatabase.getDatabase(getContext()).preferenceDAO().insert(listOfPreferences);

        // Read back after the insert so the server receives the whole list for the key, the
        // earlier entries plus the ones just added, not only this call's new entries.
        List<String> listOfItemsSaved = CommonsDatabase.getDatabase(getContext()).preferenceDAO().getIdsByKey(key);
        JSONArray jArray = new JSONArray();
        for (String id: listOfItemsSaved) {
            jArray.put(id);
        }

        // update returns its Result directly, and any status other than COMPLETED is handled as a
        // failure.
        final Result result = update(key, jArray);
        if (result.getStatus() == RequestStatus.COMPLETED) {
            if (getHandler() != null) getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }
            });
        } else {
            // Only the entries inserted by this call are removed, which restores the local
            // list as it was before this call, with or without a handler.
            for (Preference preference: listOfPreferences) {
                CommonsDatabase.getDatabase(getContext()).preferenceDAO().deleteByKeyAndValue(key, preference.getValue());
            }

            if (getHandler() != null) getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onException(result.getException());
                    }
                }
            });
        }
    }

    /**
     * Removes a key:value entry from user preferences
     *
     * @param key      User preference key
     * @param value    The value of the key you wish to remove
     * @param callback A callback to handle the result
     */
    public void remove(final String key, final String value, final BasicResultCallback callback) {
        WRITE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // A value that is not stored counts as success and makes no server call.
                if (!containsDB(key, value)) {
                    if (getHandler() != null) {
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onSuccess();
                                }
                            }
                        });
                    }
                } else {
                    // Delete first so that the list read back and sent to the server already
                    // leaves out the removed value.
                    CommonsDatabase.getDatabase(getContext()).preferenceDAO().deleteByKeyAndValue(key, value);
                    List<String> storedValues = CommonsDatabase.getDatabase(getContext()).preferenceDAO().getIdsByKey(key);
                    JSONArray jArray = new JSONArray();
                    for (String id : storedValues)
                        jArray.put(id);
                    // Same server call as in save: the whole remaining list replaces the server's
                    // list for the key.
                    final Result result = update(key, jArray);

                    if (result.getStatus() == RequestStatus.COMPLETED) {
                        if (getHandler() != null) getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onSuccess();
                                }
                            }
                        });
                    } else {
                        // Restore the removed entry since the backend update failed, with or
                        // without a handler
                        Preference preference = new Preference(key, value);
                        CommonsDatabase.getDatabase(getContext()).preferenceDAO().insert(preference);
                        if (getHandler() != null) getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onException(result.getException());
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Clears all key-value entries of a key
     *
     * @param key      User preference key
     * @param callback A Callback to handle the result
     */
    public void clear(final String key, final BasicResultCallback callback) {
        // This executor is separate from WRITE_EXECUTOR, so a clear is not ordered against pending
        // adds or removes.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The server list is emptied first, and local rows are deleted only after that
                // succeeds, so a failure leaves the local list as it was.
                putStringList(key, new ArrayList<String>(), new BasicResultCallback() {
                    @Override
                    public void onSuccess() {
                        // This arrives on the handler's thread, so the database work moves to a
                        // worker thread, as in reset.
                        ExecutorService deleter = Executors.newSingleThreadExecutor();
                        deleter.execute(() -> {
                            // Deletes every local row for the key, matching the empty list just
                            // stored on the server.
                            CommonsDatabase.getDatabase(getContext()).preferenceDAO().deleteByPrefKey(key);
                            if (callback != null && getHandler() != null) {
                                getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onSuccess();
                                    }
                                });
                            }
                        });
                        // shutdown lets the thread end once its one queued task finishes; it does
                        // not cancel that task.
                        deleter.shutdown();
                    }

                    @Override
                    public void onException(final CyrizoException e) {
                        // The local rows stay in place here because deletion only happens in
                        // onSuccess.
                        if (callback != null && getHandler() != null) {
                            getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onException(e);
                                }
                            });
                        }
                    }
                });
            }
        });
        // Shut down right after submitting, so the executor's thread ends once the single task
        // completes.
        executor.shutdown();
    }

    /**
     * Synchronous check run on the caller's thread. Any matching row means true, whatever else the
     * query returns.
     */
    private boolean containsDB(final String key, final String value) {
        List<Preference> matches = CommonsDatabase.getDatabase(getContext()).preferenceDAO().getIdsByKeyAndValue(key, value);
        return matches.size() > 0;
    }

    /**
     * Asynchronous version of the check above: the query runs on a new thread and the boolean is
     * posted through the handler.
     */
    public void containsDB(final String key, final String value, @NonNull final ObjectResultCallback<Boolean> callback) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A null callback makes the task return before any database query.
                if (callback == null) {
                    return;
                }

                final List<Preference> matches = CommonsDatabase.getDatabase(getContext()).preferenceDAO().getIdsByKeyAndValue(key, value);
                // Without a handler the query result is dropped silently.
                if (getHandler() != null) {
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(matches.size() > 0);
                        }
                    });
                }
            }
        });
        executor.shutdown();
    }

    /**
     * Reads only the local database; the server is not contacted.
     */
    public void getFromDB(final String key, @NonNull final ObjectResultCallback<List<String>> callback) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                // These are the same strings that add, remove and save send to the server for the
                // key.
                final List<String> storedValues = CommonsDatabase.getDatabase(getContext()).preferenceDAO().getIdsByKey(key);
                if (getHandler() != null) {
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(storedValues);
                        }
                    });
                }
            }
        });
        executor.shutdown();
    }

    /**
     * Delegates to the inherited getStringList and leaves the local database untouched; use reset
     * to copy the server list into it.
     */
    public void getFromServer(final String key, @NonNull final ObjectResultCallback<ArrayList<String>> callback) {
        getStringList(key, callback);
    }

    /**
     * Makes the local rows for the key match the server list. For example, a server list ["x","y"]
     * and local rows "x","z" leave local rows "x","y". The server list is passed on to the
     * callback.
     */
    public void reset(final String key, final ObjectResultCallback<ArrayList<String>> callback) {
        getStringList(key, new ObjectResultCallback<ArrayList<String>>() {
            @Override
            public void onSuccess(final ArrayList<String> result) {
                // The server result arrives through a callback, so the delete and insert move onto
                // their own worker thread. This executor is not WRITE_EXECUTOR, so a reset is not
                // ordered against adds or removes.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Deleting before inserting ensures no stale local value survives. An
                        // empty server list leaves no local rows for the key.
                        CommonsDatabase.getDatabase(getContext()).preferenceDAO().deleteByPrefKey(key);

                        ArrayList<Preference> listOfPreferences = new ArrayList<>();
                        for (String value : result) {
                            listOfPreferences.add(new Preference(key, value));
                        }

                        CommonsDatabase.getDatabase(getContext()).preferenceDAO().insert(listOfPreferences);
                        if (callback != null && getHandler() != null) {
                            getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccess(result);
                                }
                            });
                        }
                    }
                });
                executor.shutdown();
            }

            @Override
            public void onException(final CyrizoException e) {
                // On failure the local rows are left unchanged and only the exception is
                // forwarded.
                if (callback != null && getHandler() != null) {
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onException(e);
                        }
                    });
                }
            }
        });
    }
}
