package com.cyrizo.commons.library.caching;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.cyrizo.internal.db.CommonsDatabase;
import com.cyrizo.internal.db.models.CachingEntry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Cyrizo Caching Loader
 * <p>
 * The Cyrizo Caching Loader is an utility class for reading cached data within the Caching system SDK
 * </p>
 * This class offers an easier way to take advantage of the Caching system in order to retrieve cached data quickly.
 */

public abstract class CyrizoCacheLoader<T> {

    /**
     * The deprecated constructor sets only context and the other sets only activity, so exactly
     * one of the two is non-null.
     */
    private Context context;
    private Activity activity;
    /**
     * Holds only the most recently started task. Each getList or getItem call overwrites it, so
     * cancel() reaches only the latest one.
     */
    private AsyncTask task;

    /**
     * Constructor
     *
     * @param context a Context
     * @deprecated Use provided constructor with parameter Activity type instead
     */
    @Deprecated
    protected CyrizoCacheLoader(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Constructor
     *
     * @param activity an Activity
     */
    protected CyrizoCacheLoader(@NonNull Activity activity) {
        this.activity = activity;
    }

    /**
     * Function to cancel background task
     */
    public void cancel() {
        // Only a RUNNING task is cancelled. A task still PENDING or already FINISHED is left
        // untouched.
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
        }
    }

    /**
     * Function to get activity
     *
     * @return Return an activity
     */
    protected Activity getActivity() {
        return activity;
    }

    /**
     * Function to get context
     *
     * @return Return a activity context
     */
    protected Context getContext() {
        if (activity != null) {
            // The application context is returned instead of the activity, so database work on the
            // background thread does not hold on to the activity itself.
            return activity.getApplicationContext();
        } else {
            return context;
        }
    }

    /**
     * Function to load a list of items type T offline
     *
     * @param listOfIDs a list of item IDs
     * @return a list of items T
     */
    protected abstract List<T> load(List<String> listOfIDs, int limit);

    /**
     * Function to load a specific item of type T offline
     *
     * @param ID the item ID
     * @return the item
     */
    protected abstract T load(String ID);


    /**
     * Function to load a specific tag with a list of items type T offline
     *
     * @param tag      The tag of items
     * @param callback the callback on when the list of items have been loaded
     */
    protected void getList(@NonNull String tag, CacheListLoader<T> callback) {
        if (activity == null) {
            // Without an activity the task keeps no weak reference, and the callback fires whether
            // or not any screen is still showing.
            task = new GetCachedDataList(callback).execute(tag);
        } else {
            task = new GetCachedDataList(callback, activity).execute(tag);
        }
    }

    /**
     * Function to load a specific tag with a list of items type T offline
     *
     * @param tag      The tag of items
     * @param limit    Maximum Number of items to return
     * @param callback the callback on when the list of items have been loaded
     */
    protected void getList(@NonNull String tag, int limit, CacheListLoader<T> callback) {
        if (activity == null) {
            task = new GetCachedDataList(callback, limit).execute(tag);
        } else {
            task = new GetCachedDataList(callback, activity, limit).execute(tag);
        }
    }

    /**
     * Function to load a specific item of type T offline
     *
     * @param ID       the item ID
     * @param callback the callback on when the item have been loaded
     */
    protected void getItem(@Nullable String ID, CacheObjectLoader<T> callback) {
        // ID may be null and is passed unchanged to load(String), so implementations must handle a
        // null ID.
        if (activity == null) {
            task = new GetCachedObject(callback).execute(ID);
        } else {
            task = new GetCachedObject(callback, activity).execute(ID);
        }
    }

    /**
     * Callback interface for when the SDK is done loading the list of items offline
     */
    public interface CacheListLoader<T> {

        /**
         * Called when SDK is done loading the list of data
         *
         * @param result list of results
         */
        void onLoad(List<T> result);
    }

    /**
     * Callback interface for when the SDK is done loading the object offline
     */
    public interface CacheObjectLoader<T> {

        /**
         * Called when SDK is done loading the object
         *
         * @param result result
         */
        void onLoad(T result);

        /**
         * Called when SDK did not find the object
         */
        void onNotFound();
    }

    // Background Task to perform data loading
    private class GetCachedDataList extends AsyncTask<String, Integer, List<T>> {

        private CacheListLoader<T> callback = null;
        /**
         * Weak so that a pending task does not keep a finished activity from being collected. It
         * is null when the loader was built from a plain Context.
         */
        private WeakReference<Activity> mActivityRef;
        /**
         * -1 means no limit was given.
         */
        private int limit = -1;

        GetCachedDataList(CacheListLoader<T> callback, int limit) {
            this(callback);
            this.limit = limit;
        }

        GetCachedDataList(CacheListLoader<T> callback) {
            this.callback = callback;
        }

        GetCachedDataList(CacheListLoader<T> callback, Activity activity, int limit) {
            this(callback, limit);
            this.mActivityRef = new WeakReference<>(activity);
        }

        GetCachedDataList(CacheListLoader<T> callback, Activity activity) {
            this.callback = callback;
            this.mActivityRef = new WeakReference<>(activity);
        }

        @Override
        protected List<T> doInBackground(String... keys) {

            // Runs on the worker thread, and only the first tag passed to execute is used.
            List<CachingEntry> listOfCacheObjects = CommonsDatabase.getDatabase(getContext()).cachingEntryDAO().getByKey(keys[0]);
            List<String> listOfCacheIds = new ArrayList<>();

            for (CachingEntry one : listOfCacheObjects) {
                listOfCacheIds.add(one.getContentId());
            }

            //If we do not have a limit set Limit will take the size of list of cache objects as limit. No point to get more than what we have.
            if (limit == -1) {
                // For example, 3 cached entries with no limit give load(ids, 3). An explicit
                // limit, even 0, is passed through unchanged.
                limit = listOfCacheObjects.size();
            }
            return load(listOfCacheIds, limit);
        }

        @Override
        protected void onPostExecute(List<T> result) {
            if (callback != null) {
                if (mActivityRef == null && !isCancelled()) {
                    // A null result from load is delivered as an empty list, so onLoad never
                    // receives null.
                    if (result != null) {
                        callback.onLoad(result);
                    } else {
                        callback.onLoad(new ArrayList<T>());
                    }
                } else {
                    // When an activity was supplied, the result is dropped without any callback
                    // once the activity has been garbage collected.
                    if (mActivityRef.get() != null) {
                        if (result != null) {
                            callback.onLoad(result);
                        } else {
                            callback.onLoad(new ArrayList<T>());
                        }
                    }
                }
            }
        }
    }

    private class GetCachedObject extends AsyncTask<String, Integer, T> {

        private CacheObjectLoader<T> callback;
        private WeakReference<Activity> mActivityRef;

        protected GetCachedObject(CacheObjectLoader<T> callback) {
            this.callback = callback;
        }

        protected GetCachedObject(CacheObjectLoader<T> callback, Activity activity) {
            this.mActivityRef = new WeakReference<>(activity);
            this.callback = callback;
        }

        @Override
        protected T doInBackground(String... ids) {
            return load(ids[0]);
        }

        @Override
        protected void onPostExecute(T result) {
            if (callback != null) {
                if (mActivityRef == null && !isCancelled()) {
                    // A null item from load is reported through onNotFound rather than
                    // onLoad(null).
                    if (result != null) {
                        callback.onLoad(result);
                    } else {
                        callback.onNotFound();
                    }
                } else {
                    if (mActivityRef.get() != null) {
                        if (result != null) {
                            callback.onLoad(result);
                        } else {
                            callback.onNotFound();
                        }
                    }
                }
            }
        }
    }
}
