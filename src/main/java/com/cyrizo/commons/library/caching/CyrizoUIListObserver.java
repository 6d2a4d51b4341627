/*
 * Connects the cached content ids for a key to LiveData that a subclass supplies, and forwards
 * each list the LiveData emits to a callback. add looks up the cache entries for the key on a new
 * thread and passes their content ids to onLoad on that same thread. setItems registers a
 * forever-observer on the LiveData through the main looper. remove detaches that observer and has
 * effect only when called on the main thread.
 */
package com.cyrizo.commons.library.caching;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.cyrizo.commons.library.logging.Logger;
import com.cyrizo.internal.db.CommonsDatabase;
import com.cyrizo.internal.db.models.CachingEntry;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public abstract class CyrizoUIListObserver<T> {
    private final String TAG = "FlyObserver";

    private final Context context;
    private LiveData<List<T>> item;
    private DataChanged<T> callback;
    // A member variable to be set so remove can work
    private Observer<List<T>> observer;
    private final List<T> itemsLoaded;

    public interface DataChanged<T> {
        void onLoad(List<T> item);
    }

    public CyrizoUIListObserver(@NonNull Context context) {
        this.context = context;
        itemsLoaded = new ArrayList<>();
    }

    /**
     * The callback is stored before the lookup starts, so an observer that setItems creates later
     * already finds it.
     */
    protected void add(@NonNull final String key, DataChanged<T> callback) {
        this.callback = callback;
        new Thread(() -> {
            List<CachingEntry> listOfCacheObjects = CommonsDatabase.getDatabase(context).cachingEntryDAO().getByKey(key);
            List<String> ids = new ArrayList<>();
            for (CachingEntry entry : listOfCacheObjects) {
                ids.add(entry.getContentId());
            }
            onLoad(ids);
        }).start();
    }

    protected Context getContext() {
        return context;
    }

    @Nullable
    public LiveData<List<T>> getData() {
        return item;
    }

    /**
     * Runs on the worker thread started by add, not on the main thread, so blocking work such as
     * database access can be done here.
     */
    protected abstract void onLoad(List<String> ids);

    @SuppressLint("RestrictedApi")
    public void remove() {
        // LiveData.removeObserver must run on the main thread. From any other thread, nothing is
        // removed and only an error is logged.
        if (ArchTaskExecutor.getInstance().isMainThread()) {
            if (item != null &&
                    item.hasActiveObservers()) {
                item.removeObserver(observer);
                Logger.appendTag(TAG).d("Successfully removed observer.");
            }
        } else {
            Logger.appendTag(TAG).e("Cannot invoke removeObserver on a background thread");
        }
    }

    public List<T> getItems() {
        return itemsLoaded;
    }

    protected void setItems(@NonNull LiveData<List<T>> item) {
        // The observer of an earlier call is detached from its LiveData first, so only the
        // newest one stays observed and remove can detach it.
        final LiveData<List<T>> previous = this.item;
        final Observer<List<T>> previousObserver = observer;
        if (previous != null && previousObserver != null) {
            new Handler(Looper.getMainLooper()).post(() -> previous.removeObserver(previousObserver));
        }
        this.item = item;
        // LiveData delivers to this observer on the main thread, so DataChanged.onLoad runs there.
        // The callback field is read at delivery time.
        observer = items -> {
            if (callback != null) callback.onLoad(items);
        };
        Logger.appendTag(TAG).d("Successfully set an observer.");
        // observeForever must run on the main thread, so the call is posted to the main looper and
        // setItems can be called from any thread.
        new Handler(Looper.getMainLooper()).post(() -> this.item.observeForever(observer));
    }

}
