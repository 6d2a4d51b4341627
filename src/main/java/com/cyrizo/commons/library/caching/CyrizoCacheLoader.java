/*
 * Loads cached items off the main thread by passing keys or ids to a subclass's load methods
 * through AsyncTask, then hands the result to a callback on the main thread. getList reads the
 * cache entries stored under a key, collects their content ids and passes them with a limit to
 * load(ids, limit). getItem passes a single id to load(id). Each call stores its task in one
 * shared field that cancel acts on, so only the most recently started task can be cancelled. When
 * an Activity is held, a result is delivered only while that Activity is still reachable.
 */
package com.cyrizo.commons.library.caching;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cyrizo.internal.db.CommonsDatabase;
import com.cyrizo.internal.db.models.CachingEntry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public abstract class CyrizoCacheLoader<T> {
    private Activity activity;
    private Context context;
    private AsyncTask task;

    protected CyrizoCacheLoader(@NonNull Activity activity) {
        this.activity = activity;
    }

    /**
     * Only a task in RUNNING state is cancelled. A task that is still PENDING or already FINISHED
     * is left alone, and nothing happens if no task has been started.
     */
    public void cancel() {
        if (task == null) return;
        if (task.getStatus() == AsyncTask.Status.RUNNING) task.cancel(true);
    }

    protected Activity getActivity() {
        return activity;
    }

    /**
     * Prefers the Activity's application context, so the database lookup on the background thread
     * does not hold the Activity itself. Without an Activity it falls back to the context field.
     */
    protected Context getContext() {
        if (activity != null) {
            return activity.getApplicationContext();
        }

        return context;
    }

    public interface CacheListLoader<T> {
        void onLoad(List<T> item);
    }

    public interface CacheObjectLoader<T> {
        void onLoad(T item);

        void onNotFound();
    }

    /**
     * The Activity decides which task constructor is used. With an Activity, the task keeps only a
     * weak reference to it and delivers the result only while it can still be reached.
     */
    protected void getList(@NonNull final String cachingKey, final CacheListLoader<T> callback) {
        if (activity == null) {
            task = new GetCachedDataList(callback).execute(cachingKey);
        } else {
            task = new GetCachedDataList(activity, callback).execute(cachingKey);
        }
    }

    /**
     * Same as the two-argument form, but the limit is handed to load(ids, limit) unchanged instead
     * of defaulting to the number of cache entries.
     */
    protected void getList(@NonNull final String cachingKey, final int limit, final CacheListLoader<T> callback) {
        if (activity == null) {
            task = new GetCachedDataList(callback, limit).execute(cachingKey);
        } else {
            task = new GetCachedDataList(activity, callback, limit).execute(cachingKey);
        }
    }

    protected void getItem(@Nullable final String id, final CacheObjectLoader<T> callback) {
        if (activity == null) {
            task = new GetCachedObject(callback).execute(id);
        } else {
            task = new GetCachedObject(activity, callback).execute(id);
        }
    }

    /**
     * Called on the AsyncTask's background thread with the id given to getItem, which may be null.
     * Returning null makes the callback receive onNotFound.
     */
    protected abstract T load(String id);

    /**
     * Called on the background thread with the content ids in the order the DAO returned their
     * cache entries.
     */
    protected abstract List<T> load(List<String> ids, int limit);

    private class GetCachedDataList extends AsyncTask<String, Integer, List<T>> {
        private WeakReference<Activity> mActivityRef;
        private CacheListLoader<T> callback;
        /**
         * -1 means no limit was given, and doInBackground replaces it with the entry count.
         */
        private int limit = -1;

        GetCachedDataList(Activity activity, CacheListLoader<T> callback) {
            this.callback = callback;
            mActivityRef = new WeakReference<>(activity);
        }

        GetCachedDataList(CacheListLoader<T> callback) {
            this.callback = callback;
        }

        GetCachedDataList(Activity activity, CacheListLoader<T> callback, int limit) {
            this(callback, limit);
            mActivityRef = new WeakReference<>(activity);
        }

        GetCachedDataList(CacheListLoader<T> callback, int limit) {
            this(callback);
            this.limit = limit;
        }

        @Override
        protected List<T> doInBackground(String... cachingKeys) {
            // Only the first key is read, because getList always executes the task with exactly
            // one key.
            List<CachingEntry> listOfCacheObjects = CommonsDatabase.getDatabase(getContext()).cachingEntryDAO().getByKey(cachingKeys[0]);
            List<String> ids = new ArrayList<>();
            for (CachingEntry entry : listOfCacheObjects) {
                ids.add(entry.getContentId());
            }

            // Example: with no limit and 5 entries under the key, load receives the 5 ids and a
            // limit of 5.
            if (limit == -1) limit = listOfCacheObjects.size();

            return load(ids, limit);
        }

        @Override
        protected void onPostExecute(List<T> object) {
            // A null list from load is replaced with an empty list, so onLoad never receives null.
            if (callback != null) {
                if (mActivityRef == null && !isCancelled()) {
                    if (object != null) {
                        callback.onLoad(object);
                    } else {
                        callback.onLoad(new ArrayList<>());
                    }
                } else if (mActivityRef.get() != null) {
                    if (object != null) {
                        callback.onLoad(object);
                    } else {
                        callback.onLoad(new ArrayList<>());
                    }
                }
            }
        }

    }

    private class GetCachedObject extends AsyncTask<String, Integer, T> {
    private WeakReference<Activity> mActivityRef;
    private CacheObjectLoader<T> callback;

    protected GetCachedObject(Activity activity, CacheObjectLoader<T> callback) {
        this.mActivityRef = new WeakReference<>(activity);
        this.callback = callback;
    }

    protected GetCachedObject(CacheObjectLoader<T> callback) {
        this.callback = callback;
    }

    @Override
    protected T doInBackground(String... id) {
        return load(id[0]);
    }

    @Override
    protected void onPostExecute(T object) {
        // A null object from load is reported through onNotFound rather than onLoad.
        if (callback != null) {
            if (mActivityRef == null && !isCancelled()) {
                if (object != null) {
                    callback.onLoad(object);
                } else {
                    callback.onNotFound();
                }
            } else if (mActivityRef.get() != null) {
                if (object != null) {
                    callback.onLoad(object);
                } else {
                    callback.onNotFound();
                }
            }
        }
    }

}

}
