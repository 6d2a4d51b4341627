/*
 * Keeps favourite values per key in the local preference table and mirrors each key's saved list
 * through the string-list store inherited from CyrizoPreferences. Every method except
 * getFromServer hands its database work to the superclass executor and reports through the given
 * callback. add and remove change the table first, then push the full list of values left under
 * the key.
 */
package com.cyrizo.internal.models.preferences;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.cyrizo.commons.library.api.results.callbacks.BasicResultCallback;
import com.cyrizo.commons.library.api.results.callbacks.ObjectResultCallback;
import com.cyrizo.internal.db.CommonsDatabase;
import com.cyrizo.internal.db.models.Preference;

import java.util.ArrayList;
import java.util.List;

public class Favourite extends CyrizoPreferences {
    public Favourite(Context context) {
        // Without a handler argument, a main-looper handler is created and handed to the
        // superclass.
        super(context, new Handler(Looper.getMainLooper()));
    }

    public Favourite(Context context, Handler handler) {
        super(context, handler);
    }

    public void add(final String key, final String value, final BasicResultCallback callback) {
        getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                Preference pref = new Preference(key, value);
                CommonsDatabase.getDatabase(getContext()).preferenceDAO().insert(pref);
                // The list is reread after the insert, so the push carries every value stored
                // under the key, not just the new one.
                List<String> listOfItemsSaved = CommonsDatabase.getDatabase(getContext()).preferenceDAO().getIdsByKey(key);
                // A null callback skips the push, leaving the insert local only; an empty reread
                // list is never pushed.
                if (callback != null && listOfItemsSaved != null && listOfItemsSaved.size() > 0) {
                    putStringList(key, (ArrayList<String>) listOfItemsSaved, callback);
                }
            }
        });
    }

    public void remove(final String key, final String value, final BasicResultCallback callback) {
        getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                CommonsDatabase.getDatabase(getContext()).preferenceDAO().deleteByKeyAndValue(key, value);
                // As in add, the pushed list holds what remains after the delete. An empty list is
                // pushed too, so removing the last value also clears it remotely.
                List<String> listOfItemsSaved = CommonsDatabase.getDatabase(getContext()).preferenceDAO().getIdsByKey(key);
                // Unlike add, no size check here, so an empty list still reaches putStringList.
                if (callback != null && listOfItemsSaved != null) {
                    putStringList(key, (ArrayList<String>) listOfItemsSaved, callback);
                }
            }
        });
    }

    public void containsDB(final String key, final String value, @NonNull final ObjectResultCallback<Boolean> callback) {
        getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    List<Preference> items = CommonsDatabase.getDatabase(getContext()).preferenceDAO().getIdsByKeyAndValue(key, value);
                    // Any matching row counts, so a value inserted twice still yields true, and
                    // only zero rows yields false.
                    boolean exist = items.size() > 0;
                    callback.onSuccess(exist);
                }
            }
        });
    }

    public void getFromDB(final String key, @NonNull final ObjectResultCallback<List<String>> callback) {
        getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    // Rows are handed to the callback as read, with no filtering or copy.
                    List<String> items = CommonsDatabase.getDatabase(getContext()).preferenceDAO().getIdsByKey(key);
                    callback.onSuccess(items);
                }
            }
        });
    }

    public void getFromServer(final String key, @NonNull final ObjectResultCallback<ArrayList<String>> callback) {
        // Reads only the superclass store, never the local table, and writes nothing back to it.
        getStringList(key, callback);
    }

}
