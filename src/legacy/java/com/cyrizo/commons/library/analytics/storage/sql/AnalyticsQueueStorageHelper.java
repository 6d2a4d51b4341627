/*
 * Stores the analytics queue in one SQLite table, one row per event, and rebuilds AnalyticsBundle
 * objects from those rows. One shared helper comes from getInstance, and every other method takes
 * the database handle from its caller, so opening and closing the database is left to that caller.
 * Rows are written with app and Cyrizo properties as JSON, read back oldest first by getNext or
 * all at once by getAll, and deleted oldest first by remove.
 */
package com.cyrizo.commons.library.analytics.storage.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.cyrizo.commons.library.analytics.AnalyticsBundle;
import com.cyrizo.commons.library.analytics.Properties;
import com.cyrizo.commons.library.logging.Logger;

import org.json.JSONException;

class AnalyticsQueueStorageHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 3;
    private static AnalyticsQueueStorageHelper mInstance;

    private AnalyticsQueueStorageHelper(Context context) {
        super(context, "cyrizo_analytics_db", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE AnalyticsQueue(_id INTEGER PRIMARY KEY, name TEXT, channel TEXT, timestamp BIGINT, type TEXT, userID TEXT, isCyrizo INTEGER, flbProperties BLOB, properties BLOB);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops and recreates the table, so queued events are discarded rather
        // than migrated; the schema in onCreate must match the columns add writes and getNext and
        // getAll read.
        db.execSQL("DROP TABLE IF EXISTS AnalyticsQueue");
        onCreate(db);
    }

    /**
     * Lazily creates one helper per process; the first caller's context is the one kept, and later
     * contexts are ignored.
     */
    public static synchronized AnalyticsQueueStorageHelper getInstance(Context context) {
        if (mInstance == null)
            mInstance = new AnalyticsQueueStorageHelper(context);

        return mInstance;
    }

    public void add(SQLiteDatabase db, AnalyticsBundle bundle) {
        if (bundle == null)
            return;

        ContentValues values = new ContentValues();
        values.put("name", bundle.getEventName());
        values.put("timestamp", bundle.getTimestamp());
        values.put("type", bundle.getType().getValue());
        values.put("isCyrizo", bundle.isCyrizo() ? 1 : 0);
        values.put("userID", bundle.getUserID());

        // If a properties object cannot be turned into JSON, the exception is logged and that
        // column is left unset, so the row is still inserted with a null there.
        try {
            values.put("properties", bundle.getAppProperties().toJSON());
        } catch (JSONException ex) {
            Logger.exception("AnalyticsQueueStorageHelper.add", ex);
        }

        try {
            values.put("flbProperties", bundle.getCyrizoProperties().toJSON());
        } catch (JSONException ex) {
            Logger.exception("AnalyticsQueueStorageHelper.add", ex);
        }

        // No _id is supplied, so SQLite assigns a new row id and each add inserts a new row.
        db.insertWithOnConflict("AnalyticsQueue", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public AnalyticsBundle getNext(SQLiteDatabase db) {
        // Reads the row with the smallest timestamp without deleting it; removing it takes a
        // separate call to remove.
        Cursor cursor = db.rawQuery("SELECT * FROM AnalyticsQueue ORDER BY timestamp ASC LIMIT 1", new String[]{});
        cursor.moveToFirst();
        // Returns null on an empty table, for a type other than discrete, start or end, for a
        // timed row without timedRef, or when stored JSON cannot be parsed.
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        String name = cursor.getString(cursor.getColumnIndex("name"));
        long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
        String propertiesJson = cursor.getString(cursor.getColumnIndex("properties"));
        String flbPropertiesJson = cursor.getString(cursor.getColumnIndex("flbProperties"));
        boolean isCyrizo = cursor.getInt(cursor.getColumnIndex("isCyrizo")) == 1;
        String userID = cursor.getString(cursor.getColumnIndex("userID"));
        AnalyticsBundle.EventType type = AnalyticsBundle.EventType.fromValue(cursor.getString(cursor.getColumnIndex("type")));
        cursor.close();

        // Rebuilt bundles get the stored timestamp through setCustomTimestamp, so they keep their
        // queue time rather than the time of reading.
        try {
            if (type == AnalyticsBundle.EventType.DISCRETE_EVENT) {
                AnalyticsBundle.Builder bundle = new AnalyticsBundle.Builder(name)
                        .setAppProperties(new Properties(propertiesJson)).setUserID(userID).setCustomTimestamp(timestamp);
                if (isCyrizo) {
                    bundle.setCyrizoEvent();
                }
                return bundle.build();
            } else if (type == AnalyticsBundle.EventType.START_TIME_EVENT || type == AnalyticsBundle.EventType.END_TIME_EVENT) {
                // Timed events keep their start/end reference in the Cyrizo properties under
                // "timedRef". Without it, the pair cannot be rebuilt.
                Properties flbProperties = new Properties(flbPropertiesJson);
                if (!flbProperties.getMap().containsKey("timedRef"))
                    return null;

                AnalyticsBundle.Builder bundle = new AnalyticsBundle.Builder(name, type, flbProperties.getMap().get("timedRef").toString())
                        .setAppProperties(new Properties(propertiesJson)).setUserID(userID).setCustomTimestamp(timestamp);
                if (isCyrizo) {
                    bundle.setCyrizoEvent();
                }
                return bundle.build();
            }
        } catch (JSONException ex) {
            Logger.exception("AnalyticsQueueStorageHelper.getNext", ex);
        }

        return null;
    }

    public AnalyticsBundle[] getAll(SQLiteDatabase db) {
        // The query has no ORDER BY, so rows come back in whatever order SQLite returns them.
        Cursor cursor = db.rawQuery("SELECT * FROM AnalyticsQueue", new String[]{});
        // The array is sized to the row count before any row is parsed; a row that yields no
        // builder or fails JSON parsing is skipped and i does not advance, so unused slots stay
        // null at the end. Example: three rows whose second is a timed event without timedRef give
        // [first, third, null].
        AnalyticsBundle[] bundleList = new AnalyticsBundle[cursor.getCount()];
        int i = 0;
        if (cursor.moveToFirst()) {
            do {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                String propertiesJson = cursor.getString(cursor.getColumnIndex("properties"));
                String flbPropertiesJson = cursor.getString(cursor.getColumnIndex("flbProperties"));
                boolean isCyrizo = cursor.getInt(cursor.getColumnIndex("isCyrizo")) == 1;

                String userID = cursor.getString(cursor.getColumnIndex("userID"));

                AnalyticsBundle.EventType type = AnalyticsBundle.EventType.fromValue(cursor.getString(cursor.getColumnIndex("type")));

                Log.d("Testing", "isCyrizoL " + isCyrizo);

                try {
                    AnalyticsBundle.Builder bundle = null;
                    if (type == AnalyticsBundle.EventType.DISCRETE_EVENT) {
                        bundle = new AnalyticsBundle.Builder(name);
                    } else if (type == AnalyticsBundle.EventType.START_TIME_EVENT || type == AnalyticsBundle.EventType.END_TIME_EVENT) {
                        Properties flbProperties = new Properties(flbPropertiesJson);
                        if (flbProperties.getMap().containsKey("timedRef")) {
                            bundle = new AnalyticsBundle.Builder(name, type, flbProperties.getMap().get("timedRef").toString());
                        }
                    }
                    if (bundle != null) {
                        bundle.setAppProperties(new Properties(propertiesJson)).setCustomTimestamp(timestamp);
                        if (isCyrizo) {
                            bundle.setCyrizoEvent();
                        }

                        // Unlike getNext, userID is set only when the stored value is not null.
                        if (userID != null) {
                            bundle.setUserID(userID);
                        }

                        bundleList[i++] = bundle.build();
                    }
                } catch (JSONException ex) {
                    Logger.exception("AnalyticsQueueStorageHelper.getAll", ex);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        return bundleList;
    }

    /**
     * Counts by selecting every row and taking the cursor's count.
     */
    public int getSize(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT * FROM AnalyticsQueue", new String[]{});
        int total = cursor.getCount();
        cursor.close();
        return total;
    }

    public void remove(SQLiteDatabase db, int count) {
        if (count == 0)
            return;

        // Deletes every row whose timestamp is among the count smallest, so rows sharing a
        // timestamp go together. Example: timestamps 10, 20, 20 with count 2 give the subquery 10
        // and 20, and all three rows are deleted. A negative count reaches the query unchanged,
        // and SQLite treats a negative LIMIT as no limit.
        db.delete("AnalyticsQueue",
                String.format("%1$s in (SELECT %1$s from AnalyticsQueue order by %1$s asc limit ?)", "timestamp"),
                new String[]{String.valueOf(count)});
    }
}
