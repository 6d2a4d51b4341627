package com.cyrizo.internal.db;

import android.arch.persistence.room.InvalidationTracker;
import android.support.annotation.NonNull;

import java.util.Set;

/**
 * Table observer owned by one UserDAO_Impl$6 live query. The constructor receives the table names
 * to watch.
 */
class UserDAO_Impl$6$1 extends InvalidationTracker.Observer {
    final UserDAO_Impl$6 liveData;

    UserDAO_Impl$6$1(UserDAO_Impl$6 liveData, String tableName, String... moreTables) {
        super(tableName, moreTables);
        this.liveData = liveData;
    }

    // Makes the live query run again when an observed table changes.
    public void onInvalidated(@NonNull Set<String> tables) {
        liveData.invalidate();
    }
}
