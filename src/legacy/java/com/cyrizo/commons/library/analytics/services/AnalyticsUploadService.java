/*
 * Runs as the periodic GCM task that Analytics schedules, and turns each run into a call to
 * Analytics.flushEvents. It reads the storage type Analytics saved in shared preferences and
 * returns success at once when none was saved. Memory-only and binary types flush directly, while
 * SQLite first checks whether the database queue holds any events and flushes only when it does.
 */
package com.cyrizo.commons.library.analytics.services;

import android.content.SharedPreferences;

import com.cyrizo.commons.library.SharedElements;
import com.cyrizo.commons.library.analytics.AnalyticsBundle;
import com.cyrizo.commons.library.analytics.AnalyticsOptions;
import com.cyrizo.commons.library.analytics.storage.MemoryStorage;
import com.cyrizo.commons.library.analytics.storage.QueueStorage;
import com.cyrizo.commons.library.analytics.storage.sql.SqliteStorage;
import com.cyrizo.commons.library.api.Analytics;
import com.cyrizo.commons.library.logging.Logger;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

import java.util.Locale;

public class AnalyticsUploadService extends GcmTaskService {
    public static final String _TAG = "Analytics:Service";

    @Override
    public int onRunTask(TaskParams taskParams) {
        Logger.setTag(_TAG).d("Analytics Upload service calling flush...");

        SharedPreferences prefs = SharedElements.getPreferences(getBaseContext());
        String storageTypeStr = prefs.getString(Analytics.PREFS_STORAGETYPE, null);
        if (storageTypeStr == null) {
            // No storage type is saved until the Analytics constructor runs, so there is no queue
            // to upload.
            return GcmNetworkManager.RESULT_SUCCESS;
        }

        AnalyticsOptions.StorageType storageType = AnalyticsOptions.StorageType.fromValue(storageTypeStr);
        QueueStorage storage = null;
        switch (storageType) {
            // A memory queue exists only inside this process's Analytics instance, so a new
            // MemoryStorage here would always be empty. flushEvents uploads that queue itself.
            case MEMORY_ONLY:
                Analytics.flushEvents(getBaseContext());
                return GcmNetworkManager.RESULT_SUCCESS;
            // Binary storage is backed by a MemoryStorage inside Analytics as well, so it takes
            // the same path as memory-only.
            case BINARY:
                Analytics.flushEvents(getBaseContext());
                return GcmNetworkManager.RESULT_SUCCESS;
            case SQLITE_DB:
                storage = new SqliteStorage(getBaseContext());
                break;
            // Any other type gets a fresh MemoryStorage, whose getAll returns an empty array, so
            // the run ends at the empty check below without flushing.
            default:
                storage = new MemoryStorage();
                break;
        }

        synchronized (storage) {
            AnalyticsBundle[] eventList = storage.getAll();
            if (eventList.length == 0) {
                Logger.setTag(_TAG).d(String.format("No events to flush", eventList.length));
                return GcmNetworkManager.RESULT_SUCCESS;
            }

            Logger.setTag(_TAG).d(String.format(Locale.getDefault(), "Starting flush of %d events", eventList.length));
            // flushEvents starts the upload on its own executor and returns at once, so the
            // success result below neither waits for nor reflects the upload's outcome; it also
            // returns null without flushing if Analytics is not initialized in this process.
            Analytics.flushEvents(getBaseContext());
        }

        return GcmNetworkManager.RESULT_SUCCESS;
    }
}
