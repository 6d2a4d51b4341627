/*
 * Room database over four entity tables, reached through one process-wide instance built lazily by
 * getDatabase. Room generates the DAO accessors. The schema is at version 1 with no migrations, so
 * changing an entity's fields needs a version bump and a migration, or Room refuses to open the
 * existing file.
 */
package com.cyrizo.internal.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.cyrizo.commons.library.models.CtxData;
import com.cyrizo.commons.library.models.User;
import com.cyrizo.internal.db.models.CachingEntry;
import com.cyrizo.internal.db.models.Preference;

/**
 * The SDK's local database: the signed-in user, pending context data, preferences and cached
 * content ids. Callers query it off the main thread.
 */
@Database(entities = {User.class, CtxData.class, Preference.class, CachingEntry.class}, version = 1, exportSchema = false)
public abstract class CommonsDatabase extends RoomDatabase {
    // volatile so that a thread seeing a non-null value also sees the fully built database, which
    // the double check in getDatabase relies on.
    private static volatile CommonsDatabase instance;

    public abstract UserDAO userDao();

    public abstract CtxDataDAO ctxDataDAO();

    public abstract PreferenceDAO preferenceDAO();

    public abstract CachingEntryDAO cachingEntryDAO();

    public static CommonsDatabase getDatabase(Context context) {
        // The outer check skips the lock once the database exists. The inner check stops a second
        // thread that also saw null from building another instance.
        if (instance == null) {
            synchronized (CommonsDatabase.class) {
                if (instance == null) {
                    // The application context is kept, so the database holds no activity. Contexts
                    // passed on later calls are ignored.
                    instance = Room.databaseBuilder(context.getApplicationContext(), CommonsDatabase.class, "cyrizo_commons.db").build();
                }
            }
        }
        return instance;
    }
}
