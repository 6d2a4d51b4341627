/*
 * Forwards each value of a LiveData that a subclass supplies to a single callback. add stores the
 * callback. setItem replaces the observed LiveData and registers a forever-observer through the
 * main looper. remove detaches that observer and has effect only when called on the main thread.
 */
package com.cyrizo.commons.library.caching;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.cyrizo.commons.library.logging.Logger;

public abstract class CyrizoUIObjectObserver<T> {
    private final String TAG = "FlyObserver";
    private LiveData<T> item;
    private DataChanged<T> callback;
    // A member variable to be set so remove can work
    private Observer<T> observer;

    public interface DataChanged<T> {
        void onUpdate(@Nullable T t);
    }

    /**
     * The observer reads this field each time a value arrives, so a callback stored after setItem
     * is still used for later values. Values that arrive while no callback is stored are dropped.
     */
    protected void add(DataChanged<T> callback) {
        this.callback = callback;
    }

    @Nullable
    protected LiveData<T> getData() {
        return item;
    }

    /**
     * LiveData.removeObserver must run on the main thread. From any other thread, nothing is
     * removed and only an error is logged.
     */
    @SuppressLint("RestrictedApi")
    public void remove() {
        if (ArchTaskExecutor.getInstance().isMainThread()) {
            if (item != null && item.hasActiveObservers()) {
                item.removeObserver(observer);
                Logger.appendTag(TAG).d("Successfully removed observer.");
            }
        } else {
            Logger.appendTag(TAG).e("Cannot invoke removeObserver on a background thread");
        }

    }

    protected void setItem(LiveData<T> item) {
        // The observer of an earlier call is detached from its LiveData first, so only the
        // newest one stays observed and remove can detach it.
        final LiveData<T> previous = this.item;
        final Observer<T> previousObserver = observer;
        if (previous != null && previousObserver != null) {
            new Handler(Looper.getMainLooper()).post(() -> previous.removeObserver(previousObserver));
        }
        this.item = item;
        // Null values are passed on unchanged, which matches the @Nullable on onUpdate.
        observer = t -> {
            if (callback != null) callback.onUpdate(t);
        };
        Logger.appendTag(TAG).d("Successfully set an observer.");
        // Posting to the main looper lets setItem be called from any thread, because
        // observeForever must run on the main thread.
        new Handler(Looper.getMainLooper())
                .post(() -> this.item.observeForever(observer));
    }

}
