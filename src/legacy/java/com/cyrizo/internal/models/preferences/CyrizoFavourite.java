/*
 * Keeps a per-key set of favourite string values in the local preference table and mirrors each
 * change to the server through the inherited update, putStringList and getStringList calls. Add
 * and remove first change the local rows, then read back every value stored for the key and pass
 * that whole list to update. When a handler is set and the result is not COMPLETED, the local
 * change is undone. Writes from add and remove share one single-thread executor, while clear, the
 * lookups and reset each start a one-off executor. Results reach callers by posting onto the
 * handler held by the superclass, so callbacks run on that handler's thread.
 */
package com.cyrizo.internal.models.preferences;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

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
 * The superclass supplies the context, the handler and the update, putStringList and getStringList
 * calls used here; outcomes reach the caller only through the callbacks.
 */
public class CyrizoFavourite extends CyrizoPreferences{

    /**
     * Adds and removes run one at a time in call order, so the list each one sends reaches the
     * server after the lists of earlier calls.
     */
    private static final ExecutorService WRITE_EXECUTOR = Executors.newSingleThreadExecutor();

    public CyrizoFavourite(Context context) {
        // Uses a handler on the main looper, so every callback from this instance runs on the main
        // thread.
        super(context, new Handler(Looper.getMainLooper()));
    }

    public CyrizoFavourite(Context context, Handler handler) {
        // Callbacks are posted to the given handler. Where a method checks for a null handler, it
        // skips the callback.
        super(context, handler);
    }

    public void add(final String key, final String value, final BasicResultCallback callback) {
        // Calls share one executor, so two calls made back to back run in order.
        WRITE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // A value already stored for the key counts as success at once, with no insert and
                // no server call.
                if (containsDB(key, value)) {
                    if (getHandler() != null) {
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null)
                                    callback.onSuccess();
                            }
                        });
                    }
                    return;
                }

                // The single value is wrapped in a list so it goes through the same save path as
                // the list overload.
                List<Preference> preferences = new ArrayList<>();
                preferences.add(new Preference(key, value));
                save(key, preferences, callback);
            }
        });
    }

    public void add(final String key, final List<String> values, final BasicResultCallback callback, final boolean overrideLocalStorage) {
        WRITE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                List<Preference> preferencesToBeSaved = new ArrayList<>();
                // Each value is checked against the database only, not against earlier entries of
                // values, so a value given twice is queued twice.
                for (String value : values) {
                    if (!containsDB(key, value))
                        preferencesToBeSaved.add(new Preference(key, value));
                }

                // Example: if values is [x, y] and both are stored, nothing is sent when
                // overrideLocalStorage is false. When it is true, save runs with an empty list,
                // and the key's stored values are sent to the server again unchanged.
                if (!overrideLocalStorage && preferencesToBeSaved.isEmpty()) {
                    if (getHandler() != null && callback != null) {
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess();
                            }
                        });
                    }
                    return;
                }
                save(key, preferencesToBeSaved, callback);
            }
        });
    }

    /**
     * Runs on the write executor thread of the calling add. Because it reads back every stored
     * value for the key after inserting, the list sent includes older entries. With [a] stored,
     * adding b sends [a, b], in the order the DAO returns them.
     */
    private void save(final String key, final List<Preference> preferencesToBeSaved, final BasicResultCallback callback) {
        CommonsDatabase.getDatabase(getContext()).preferenceDAO().insert(preferencesToBeSaved);
        List<String> listOfItemsSaved = CommonsDatabase.getDatabase(getContext()).preferenceDAO().getIdsByKey(key);
        JSONArray jsonArray = new JSONArray();
        for (String value : listOfItemsSaved) {
            jsonArray.put(value);
        }

        // update is called synchronously and its result is checked at once. This blocks the shared
        // write executor until it returns, which keeps later adds and removes queued behind it.
        final Result result = update(key, jsonArray);
        // With no handler, neither the callback nor the rollback below runs.
        if (getHandler() != null) {
            if (result.getStatus() == RequestStatus.COMPLETED) {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null)
                            callback.onSuccess();
                    }
                });
            } else {
                // Server update failed, so roll back the local inserts
                for (Preference preference : preferencesToBeSaved)
                    CommonsDatabase.getDatabase(getContext()).preferenceDAO().deleteByKeyAndValue(key, preference.getValue());
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null)
                            callback.onException(result.getException());
                    }
                });
            }
        }
    }

    /**
     * Deletes the local row first, then sends the remaining values for the key to the server. The
     * delete is undone if the server result is not COMPLETED.
     */
    public void remove(final String key, final String value, final BasicResultCallback callback) {
        WRITE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // A value that is not stored counts as success, with no delete and no server call.
                if (containsDB(key, value) == false) {
                    if (getHandler() != null) {
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null)
                                    callback.onSuccess();
                            }
                        });
                    }
                    return;
                }

                Preference preference;
                // The delete comes before the read-back so that the value is left out of the list
                // sent. With [a, b, c] stored, removing b sends [a, c].
                CommonsDatabase.getDatabase(getContext()).preferenceDAO().deleteByKeyAndValue(key, value);
                List<String> listOfItemsSaved = CommonsDatabase.getDatabase(getContext()).preferenceDAO().getIdsByKey(key);
                JSONArray jsonArray = new JSONArray();
                for (String savedValue : listOfItemsSaved) {
                    jsonArray.put(savedValue);
                }

                final Result result = update(key, jsonArray);
                if (getHandler() != null) {
                    if (result.getStatus() == RequestStatus.COMPLETED) {
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null)
                                    callback.onSuccess();
                            }
                        });
                    } else {
                        // Server update failed, so restore the removed local entry
                        preference = new Preference(key, value);
                        // Only the one removed row is put back, so the table returns to its state
                        // before this call.
                        CommonsDatabase.getDatabase(getContext()).preferenceDAO().insert(preference);
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null)
                                    callback.onException(result.getException());
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * The server is emptied first by sending an empty list. Local rows for the key are deleted
     * only after that succeeds, so on failure the local values are kept. This uses its own
     * executor, so it is not ordered with add or remove.
     */
    public void clear(final String key, final BasicResultCallback callback) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                putStringList(key, new ArrayList<String>(), new BasicResultCallback(){

                    @Override
                    public void onSuccess() {
                        CommonsDatabase.getDatabase(getContext()).preferenceDAO().deleteByPrefKey(key);
                        if (callback != null && getHandler() != null) {
                            getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccess();
                                }
                            });
                        }
                    }

                    @Override
                    public void onException(final CyrizoException exception) {
                        if (callback != null && getHandler() != null) {
                            getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onException(exception);
                                }
                            });
                        }
                    }
                });
            }
        });
        // shutdown lets the task already queued finish, then the executor's thread ends. It is not
        // waited on.
        executorService.shutdown();
    }

    /**
     * Blocking lookup used inside the write tasks. It is true when at least one row matches both
     * key and value.
     */
    private boolean containsDB(String key, String value) {
        return CommonsDatabase.getDatabase(getContext()).preferenceDAO().getIdsByKeyAndValue(key, value).size() > 0;
    }

    /**
     * Asynchronous form of the lookup for callers. It reports true when at least one row matches.
     */
    public void containsDB(final String key, final String value, @NonNull final ObjectResultCallback<Boolean> callback) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // A null callback means no query is made at all.
                if (callback != null) {
                    final List<Preference> items = CommonsDatabase.getDatabase(getContext()).preferenceDAO().getIdsByKeyAndValue(key, value);
                    if (getHandler() != null) {
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(items.size() > 0);
                            }
                        });
                    }
                }
            }
        });
        executorService.shutdown();
    }

    /**
     * Reads the locally stored values for the key off the caller's thread and posts them to the
     * callback. The server is not contacted.
     */
    public void getFromDB(final String key, @NonNull final ObjectResultCallback<List<String>> callback) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    final List<String> items = CommonsDatabase.getDatabase(getContext()).preferenceDAO().getIdsByKey(key);
                    if (getHandler() != null) {
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(items);
                            }
                        });
                    }
                }
            }
        });
        executorService.shutdown();

    }

    public void getFromServer(String key, @NonNull ObjectResultCallback<ArrayList<String>> callback) {
        // Reads the list kept on the server without touching the local table.
        getStringList(key, callback);
    }

    /**
     * Makes the local table match the server. Example: local [a, b] and server [b, c] leave local
     * [b, c], and [b, c] is passed to the callback.
     */
    public void reset(final String key, final ObjectResultCallback<ArrayList<String> > callback) {
        getStringList(key, new ObjectResultCallback<ArrayList<String>>() {
            @Override
            public void onSuccess(final ArrayList<String> items) {
                ExecutorService executorService = Executors.newSingleThreadExecutor();
                // The database work runs on a fresh executor rather than on whichever thread
                // delivers the server result.
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Deleting every row for the key before inserting drops values the server
                        // no longer has and avoids duplicating those it still has.
                        CommonsDatabase.getDatabase(getContext()).preferenceDAO().deleteByPrefKey(key);
                        ArrayList<Preference> listOfPreferences = new ArrayList<>();
                        for (String item : items) {
                            listOfPreferences.add(new Preference(key, item));
                        }
                        CommonsDatabase.getDatabase(getContext()).preferenceDAO().insert(listOfPreferences);

                        if (callback != null && getHandler() != null) {
                            getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccess(items);
                                }
                            });
                        }
                    }
                });
                executorService.shutdown();
            }

            @Override
            public void onException(final CyrizoException exception) {
                // On a failed fetch the local table is left as it was and only the exception is
                // passed on.
                if (callback != null && getHandler() != null) {
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onException(exception);
                        }
                    });
                }
            }
        });
    }

}
