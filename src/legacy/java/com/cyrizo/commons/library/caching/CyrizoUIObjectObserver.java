package com.cyrizo.commons.library.caching;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.support.annotation.Nullable;

/**
 * Cyrizo UI Object Observer
 * <p>
 * The Cyrizo UI Object Observer is an utility class for observing cached data changes in real-time.
 * </p>
 * This class offers an easier way to keep track of cache's data changes in real-time with mLiveData{@link LiveData} and {@link Observer}.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class CyrizoUIObjectObserver<T extends Object> {

    // While this is null, updates from the LiveData are received but discarded. add() may be
    // called before or after setItem.
    private DataChanged<T> callback;
    private Observer<T> observer;
    private LiveData<T> item;

    /**
     * Constructor
     */
    public CyrizoUIObjectObserver() {
        //no-param-constructor
    }

    /**
     * Function to add the callback this class will return results to and begin loading the list of type T
     *
     * @param callback the callback on when the item have been loaded or updated
     */
    protected void add(DataChanged<T> callback) {
        this.callback = callback;
    }

    /**
     * Function to get the item or items of type T loaded
     */
    @Nullable
    protected LiveData<T> getData() {
        return item;
    }

    /**
     * Function to quit observing the item and prevent getting data updates
     */
    public void remove() {
        // Observers added with observeForever are always active, so once setItem has run this
        // removes the observer.
        if (item != null && item.hasActiveObservers()) {
            item.removeObserver(observer);
        }
    }

    /**
     * Function called to pass the data type T retrieved from database
     *
     * @param item a LiveData mLiveData{@link LiveData} which hold the data
     */
    protected void setItem(LiveData<T> item) {

        this.item = item;

        // create observer
        observer = new Observer<T>() {
            @Override
            public void onChanged(@Nullable T t) {
                // t may be null and is passed through as is.
                if (callback != null)
                    callback.onUpdate(t);
            }
        };

        // Must run on the main thread, as LiveData.observeForever requires. Calling this again
        // leaves the previous observer registered on the earlier LiveData.
        this.item.observeForever(observer);
    }

    public interface DataChanged<T extends Object> {

        /**
         * Function called when the object was just updated
         *
         * @param result the object which just got updated
         */
        void onUpdate(@Nullable T result);
    }
}
