package com.cyrizo.commons.library.caching;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.cyrizo.internal.db.CommonsDatabase;
import com.cyrizo.internal.db.models.CachingEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Cyrizo UI List Observer
 * <p>
 * The Cyrizo UI List Observer is an utility class for observing cached data list in real time.
 * </p>
 * This class offers an easier way to take advantage of the Caching system in order to keep track of cache's data list changes in real-time with mLiveData{@link LiveData} and {@link Observer}.
 */
@SuppressWarnings({"unused", "Convert2Lambda"})
public abstract class CyrizoUIListObserver<T> {

    //ArrayList of elements type T loaded in class
    private List<T> itemsLoaded;
    // add() sets this before the loading thread starts, so it is already in place when onLoad
    // leads to setItems. While it is null, updates are discarded.
    private DataChanged<T> callback;
    private Context context;
    private Observer<List<T>> observer;
    private LiveData<List<T>> item;

    /**
     * Constructor
     *
     * @param context a context
     */
    public CyrizoUIListObserver(@NonNull Context context) {
        this.context = context;
        itemsLoaded = new ArrayList<>();
    }

    /**
     * Function to add the callback this class will return results to and begin loading the list of type T
     *
     * @param key      the tag of items
     * @param callback the callback on when the items have been loaded or updated
     */
    protected void add(@NonNull final String key, DataChanged<T> callback) {
        this.callback = callback;

        // The cache lookup runs on a new plain thread rather than the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<CachingEntry> listOfCacheObjects = CommonsDatabase.getDatabase(context).cachingEntryDAO().getByKey(key);
                List<String> listOfCacheIds = new ArrayList<>();

                for (CachingEntry one : listOfCacheObjects) {
                    listOfCacheIds.add(one.getContentId());
                }
                // onLoad runs on this worker thread. LiveData.observeForever must be called on the
                // main thread, so setItems has to be reached from there.
                onLoad(listOfCacheIds);
            }
        }).start();
    }

    /**
     * Function to get context
     *
     * @return Return a activity context
     */
    protected Context getContext() {
        return context;
    }

    /**
     * Function to get the item or items of type T loaded
     */
    @Nullable
    public LiveData<List<T>> getData() {
        return item;
    }

    /**
     * Function called immediately after the data is loaded
     *
     * @param cacheIds list of all ids of items in cache
     */
    protected abstract void onLoad(List<String> cacheIds);

    /**
     * Function to quit observing the item and prevent getting data updates
     */
    public void remove() {
        // An observer added with observeForever always counts as active, so once setItems has run
        // this check passes and the observer is removed.
        if (item != null && item.hasActiveObservers()) {
            item.removeObserver(observer);
        }
    }

    /**
     * Function to get a list representation of the items of type T
     *
     * @return The items loaded or updated as a ArrayList of items T
     */
    public List<T> getItems() {
        // Returns the internal list itself, not a copy.
        return itemsLoaded;
    }

    /**
     * Function called to pass the data type T retrieved from database
     *
     * @param item a LiveData mLiveData{@link LiveData<List< T >>} which hold the data
     */
    protected void setItems(@NonNull LiveData<List<T>> item) {

        this.item = item;

        // create observer
        observer = new Observer<List<T>>() {
            @Override
            public void onChanged(@Nullable List<T> ts) {

                if (callback != null)
                    callback.onLoad(ts);
            }
        };

        // Each call registers a new observer and replaces the stored one, so only the latest can
        // be detached through remove().
        this.item.observeForever(observer);
    }

    public interface DataChanged<T> {

        /**
         * Function called when several items were just loaded or updated
         *
         * @param result the items loaded/updated as an ArrayList of items T
         */
        void onLoad(List<T> result);
    }
}
