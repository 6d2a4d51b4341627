/*
 * Holds the process-wide analytics queue and the public static API for logging events, timing
 * events and uploading the queue. initialize builds the single instance from options: it chooses
 * SQLite or in-memory storage, saves the storage type and custom device id to shared preferences
 * for AnalyticsUploadService, and schedules that service as a periodic task. The logging methods
 * build an AnalyticsBundle and add it to the queue under the queue's own lock. flushEvents and
 * destroy take a snapshot, upload it through CyrizoUploadChannel and, on success, remove that many
 * of the oldest entries. The logging and flush entry points return early when initialize has not
 * run.
 */
package com.cyrizo.commons.library.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.cyrizo.commons.library.SharedElements;
import com.cyrizo.commons.library.analytics.AnalyticsBundle;
import com.cyrizo.commons.library.analytics.AnalyticsOptions;
import com.cyrizo.commons.library.analytics.Properties;
import com.cyrizo.commons.library.analytics.UploadChannel;
import com.cyrizo.commons.library.analytics.services.AnalyticsUploadService;
import com.cyrizo.commons.library.analytics.storage.MemoryStorage;
import com.cyrizo.commons.library.analytics.storage.QueueStorage;
import com.cyrizo.commons.library.analytics.storage.sql.SqliteStorage;
import com.cyrizo.commons.library.logging.Logger;
import com.cyrizo.commons.library.utils.Utilities;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.Task;

import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Analytics {
    public static final String _TAG = "Analytics";
    /**
     * Written by the constructor and read by AnalyticsUploadService to decide how to flush.
     */
    public static final String PREFS_STORAGETYPE = "fbanalytics_storagetype";
    /**
     * Lets getDeviceId recover the custom id from preferences when the field is null.
     */
    public static final String PREFS_CUSTOMDEVICEID = "fbanalytics_customdeviceid";

    private QueueStorage mQueueStorage;
    /**
     * Started timed events keyed by the reference that startTimedEvent returns. endTimedEvent
     * reads and removes entries, and the wrapper synchronizes each single call.
     */
    private Map<Integer, AnalyticsBundle> mCurrentTimedEvents;
    private CyrizoUploadChannel mCyrizoUploadChannel;
    private Context mContext;
    private String mCustomDeviceId;
    /**
     * Set only by initialize; the static methods, and through them the upload service, reach the
     * queue through it.
     */
    private static Analytics mInstance;

    //region Flush handler
    private boolean mIsShutdown = false;
    /**
     * Held for a whole flush, so flushes run one after the other while the storage lock is taken
     * only around getAll and remove.
     */
    private final Object mFlushLock = new Object();
    /**
     * Holds only the executor from the latest flush call, so instanceDestroy shuts down just that
     * one.
     */
    private ExecutorService mFlushExecutorService;
    //endregion

    private Analytics(AnalyticsOptions options) {
        mCurrentTimedEvents = Collections.synchronizedMap(new LinkedHashMap<Integer, AnalyticsBundle>());
        mCyrizoUploadChannel = new CyrizoUploadChannel();

        mContext = options.getContext();
        SharedPreferences preferences = SharedElements.getPreferences(mContext);

        mCustomDeviceId = options.getCustomDeviceId();
        preferences.edit().putString(PREFS_CUSTOMDEVICEID, mCustomDeviceId).apply();

        // Only SQLITE_DB persists events in the database; BINARY and every other type use a
        // MemoryStorage, whose events exist only while the process runs.
        if (options.getStorageType() == AnalyticsOptions.StorageType.SQLITE_DB) {
            mQueueStorage = new SqliteStorage(mContext);
            if (mQueueStorage == null) {
                Logger.setTag(_TAG).e("Error creating SQliteDB. Resorting to memory storage.");
                mQueueStorage = new MemoryStorage();
            }
        } else if (options.getStorageType() == AnalyticsOptions.StorageType.BINARY) {
            mQueueStorage = new MemoryStorage();
        } else {
            mQueueStorage = new MemoryStorage();
        }
        // Saved so that AnalyticsUploadService, which builds no Analytics of its own, knows which
        // storage this instance uses.
        preferences.edit().putString(PREFS_STORAGETYPE, options.getStorageType().getValue()).apply();

        // A flush time of -1 disables the periodic upload. Otherwise setUpdateCurrent replaces any
        // task already scheduled under the same tag, and setPersisted keeps the task across device
        // reboots.
        if (options.getDataFlushTime() != -1L) {
            GcmNetworkManager gcmNetworkManager = GcmNetworkManager.getInstance(mContext);
            PeriodicTask.Builder task = new PeriodicTask.Builder()
                    .setService(AnalyticsUploadService.class)
                    .setTag("FBAnalyticsUploadService")
                    .setPersisted(true)
                    .setPeriod(options.getDataFlushTime())
                    .setFlex(options.getDataFlushTimeFlex())
                    .setRequiredNetwork(Task.NETWORK_STATE_ANY)
                    .setUpdateCurrent(true);
            gcmNetworkManager.schedule(task.build());
        }
    }

    /**
     * Flushes the queued events on a new single-thread executor.
     */
    private ExecutorService flush(final Context context) {
        // Every call creates a new single-thread executor. Two flushes can therefore run at once,
        // and the flush lock keeps them one after the other.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        // The upload channel is created lazily here if it is null, and the flush itself runs off
        // the calling thread.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                if (mCyrizoUploadChannel == null)
                    mCyrizoUploadChannel = new CyrizoUploadChannel();

                flushNonThreaded(context, mCyrizoUploadChannel);
            }
        });
        mFlushExecutorService = executorService;
        return mFlushExecutorService;
    }

    private void flushNonThreaded(Context context, UploadChannel uploadChannel) {
        // A null or empty device id aborts before any authentication or upload and leaves the
        // queue untouched.
        String deviceId = mInstance.getDeviceId();
        String projectId = SharedElements.getProjectID(mContext);
        if (deviceId == null || deviceId.isEmpty()) {
            Logger.setTag(_TAG).e("Analytics: There was an issue getting the device id. Flush aborted!");
            return;
        }

        if (mIsShutdown)
            return;

        // Authentication runs on the field's channel, not on the uploadChannel argument; both
        // callers pass that field, so the two are the same object.
        if (!mCyrizoUploadChannel.isAuthed()) {
            boolean authSuccess = mCyrizoUploadChannel.onInit(context);
            if (!authSuccess)
                return;
        }

        // Checked again after onInit because authentication can take time, during which destroy
        // may have marked the instance as shut down.
        if (mIsShutdown)
            return;

        if (!mCyrizoUploadChannel.isAuthed()) {
            Logger.setTag(_TAG).e("Analytics: Cannot authenticate with Cyrizo. Aborting!");
            return;
        }

        // The storage lock is held only for getAll and remove, so events logged during the upload
        // do not wait. They are newer than the ones sent, and remove drops the oldest first.
        synchronized (mFlushLock) {
            AnalyticsBundle[] eventList;
            synchronized (mQueueStorage) {
                eventList = mQueueStorage.getAll();
            }
            if (eventList.length == 0) {
                Logger.setTag(_TAG).i(String.format("No events to flush for channel %s", uploadChannel.getName()));
                return;
            }

            Logger.setTag(_TAG).i(String.format(Locale.getDefault(), "Starting flush of %d events to channel `%s`", eventList.length, uploadChannel.getName()));
            // The upload runs without the storage lock held; a false result leaves the whole
            // snapshot in the queue for the next flush.
            boolean flushSuccess = uploadChannel.onUpload(context, deviceId, projectId, eventList);
            if (flushSuccess) {
                synchronized (mQueueStorage) {
                    // Removes as many entries as were sent, oldest first. Example: with a snapshot
                    // of five events and two more logged during the upload, remove(5) leaves only
                    // the two new ones.
                    mQueueStorage.remove(eventList.length);
                }
                Logger.setTag(_TAG).i(String.format("Flush completed successfully", eventList.length));
            } else {
                Logger.setTag(_TAG).i(String.format("Flush failed", eventList.length));
            }
        }
    }

    void instanceDestroy() {
        mIsShutdown = true;
        if (mFlushExecutorService != null && !mFlushExecutorService.isShutdown())
            mFlushExecutorService.shutdown();
    }

    /**
     * Order of preference: the custom id, taken from the field or reloaded from preferences when
     * the field is null; then the non-empty SharedElements device id; then the Utilities device
     * id.
     */
    private String getDeviceId() {
        if (mCustomDeviceId == null && SharedElements.getPreferences(mContext).contains(PREFS_CUSTOMDEVICEID))
            mCustomDeviceId = SharedElements.getPreferences(mContext).getString(PREFS_CUSTOMDEVICEID, null);

        if (mCustomDeviceId != null)
            return mCustomDeviceId;
        else if (!SharedElements.getDeviceID(mContext).equals(""))
            return SharedElements.getDeviceID(mContext);
        else
            return Utilities.getDeviceID(mContext);
    }

    /**
     * Calling this again replaces the instance, and the old instance's timed events and in-memory
     * queue can no longer be reached from the static methods.
     */
    static void initialize(@NonNull AnalyticsOptions options) {
        mInstance = new Analytics(options);
    }

    /**
     * Cancels the periodic task under the same tag the constructor used, then flushes on the
     * calling thread. The call therefore blocks for the upload before it marks the instance as
     * shut down.
     */
    static void destroy(Context context) {
        try {
            GcmNetworkManager gcmNetworkManager = GcmNetworkManager.getInstance(context);
            gcmNetworkManager.cancelTask("FBAnalyticsUploadService", AnalyticsUploadService.class);
        } catch (IllegalArgumentException | NullPointerException ex) {
            Logger.exception("Analytics.destroy", ex);
        }
        if (isInitialized()) {
            mInstance.flushNonThreaded(context, mInstance.mCyrizoUploadChannel);
            mInstance.instanceDestroy();
        }
    }

    public static void logEvent(@NonNull String eventName) {
        logEvent(eventName, null);
    }

    public static void logEvent(@NonNull String eventName, Properties properties) {
        if (!isInitialized()) {
            Logger.setTag(_TAG).w("Logging of Analytics could not be completed. Please make sure that you have connected to Cyrizo using the CyrizoManager.connect() method.");
            return;
        }

        AnalyticsBundle.Builder bundle = new AnalyticsBundle.Builder(eventName)
                .setAppProperties(properties);

        logEventInternal(eventName, bundle);
    }

    public static void logEventCyrizo(@NonNull String eventName, Properties properties) {
        if (!isInitialized()) {
            Logger.setTag(_TAG).w("Logging of Analytics could not be completed. Please make sure that you have connected to Cyrizo using the CyrizoManager.connect() method.");
            return;
        }

        AnalyticsBundle.Builder bundle = new AnalyticsBundle.Builder(eventName)
                .setAppProperties(properties)
                .setCyrizoEvent();

        logEventInternal(eventName, bundle);
    }

    /**
     * Callers check isInitialized first, because this method dereferences mInstance directly. A
     * user id is attached only when SharedElements returns a non-empty one.
     */
    private static void logEventInternal(String eventName, AnalyticsBundle.Builder bundle) {
        if (!TextUtils.isEmpty(SharedElements.getUserID(mInstance.mContext)))
            bundle.setUserID(SharedElements.getUserID(mInstance.mContext));

        AnalyticsBundle analyticsBundle = bundle.build();
        Log.d("Tesing", "userID: " + analyticsBundle.getUserID());

        // Same lock flushNonThreaded takes around its getAll and remove, but not its upload.
        synchronized (mInstance.mQueueStorage) {
            mInstance.mQueueStorage.add(analyticsBundle);
            Logger.setTag(_TAG).i(String.format(Locale.getDefault(), "Event \"%s\" @ time \"%d\" saved to storage.", eventName,
                    analyticsBundle.getTimestamp()));
        }
    }

    public static int startTimedEvent(@NonNull String eventName) {
        return startTimedEvent(eventName, null);
    }

    public static int startTimedEvent(@NonNull String eventName, Properties properties) {
        if (!isInitialized()) {
            Logger.setTag(_TAG).w("Logging of Analytics could not be completed. Please make sure that you have connected to Cyrizo using the CyrizoManager.connect() method.");
            return -1;
        }

        if (properties == null)
            properties = new Properties();

        long timestamp = Calendar.getInstance().getTimeInMillis();
        // The reference is the String hashCode of the name, a bar and the start time in
        // milliseconds. Two starts of the same name in the same millisecond get the same
        // reference, and the second replaces the first in the map.
        int reference = (eventName + "|" + timestamp).hashCode();

        AnalyticsBundle.Builder bundle = new AnalyticsBundle.Builder(eventName, AnalyticsBundle.EventType.START_TIME_EVENT, String.valueOf(reference))
                .setAppProperties(properties);
        if (!TextUtils.isEmpty(SharedElements.getUserID(mInstance.mContext)))
            bundle.setUserID(SharedElements.getUserID(mInstance.mContext));

        AnalyticsBundle analyticsBundle = bundle.build();
        // The start bundle is kept in the map as well as queued, so endTimedEvent can still find
        // it by reference after the queue has been flushed.
        mInstance.mCurrentTimedEvents.put(reference, analyticsBundle);

        synchronized (mInstance.mQueueStorage) {
            mInstance.mQueueStorage.add(analyticsBundle);
        }
        Logger.setTag(_TAG).i(String.format(Locale.getDefault(), "Timed event \"%s\" started @ time \"%d\".", eventName,
                analyticsBundle.getTimestamp()));
        return reference;
    }

    public static boolean endTimedEvent(int reference) {
        if (!isInitialized()) {
            Logger.setTag(_TAG).e("Logging of Analytics could not be completed. Please make sure that you have connected to Cyrizo using the CyrizoManager.connect() method.");
            return false;
        }

        // An unknown or already-ended reference returns false and queues nothing.
        if (mInstance.mCurrentTimedEvents.containsKey(reference)) {
            AnalyticsBundle startBundle = mInstance.mCurrentTimedEvents.get(reference);
            long endTime = Calendar.getInstance().getTimeInMillis();

            // Create an end bundle.
            AnalyticsBundle.Builder bundle = new AnalyticsBundle.Builder(startBundle.getEventName(), AnalyticsBundle.EventType.END_TIME_EVENT, String.valueOf(reference));
            if (!TextUtils.isEmpty(SharedElements.getUserID(mInstance.mContext)))
                bundle.setUserID(SharedElements.getUserID(mInstance.mContext));

            // The end bundle carries the start's name and reference but no app properties; endTime
            // is used only in the log line.
            AnalyticsBundle analyticsBundle = bundle.build();
            mInstance.mCurrentTimedEvents.remove(reference);

            synchronized (mInstance.mQueueStorage) {
                mInstance.mQueueStorage.add(analyticsBundle);
            }
            Logger.setTag(_TAG).i(String.format(Locale.getDefault(), "Event \"%s\" ended at \"%d\".", startBundle.getEventName(), endTime));
            return true;
        } else {
            Logger.setTag(_TAG).w("Warning: Called `endTimedEvent` on an unknown reference id");
            return false;
        }
    }

    /**
     * Returns the executor running this flush so a caller can wait on it, or null when Analytics
     * is not initialized.
     */
    public static ExecutorService flushEvents(@NonNull Context context) {
        if (!isInitialized()) {
            Logger.setTag(_TAG).e("Logging of Analytics could not be completed. Please make sure that you have connected to Cyrizo using the CyrizoManager.connect() method.");
            return null;
        }
        return mInstance.flush(context);
    }

    public static boolean isInitialized() {
        return mInstance != null;
    }

    public static void networkFailure(String url, String reason, Properties properties){
        // properties must not be null, since it is written to before logEventCyrizo checks
        // initialization; the resulting event is marked as a Cyrizo event.
        properties.addProperty("apiRequest", url);
        properties.addProperty("reason", reason);
        logEventCyrizo("Error - Network", properties);
    }

    public static void deserializationFailure(String apiRequest, Properties properties) {
        // Works like networkFailure, but records only the request and no reason.
        properties.addProperty("apiRequest", apiRequest);
        logEventCyrizo("Error - Deserialization", properties);
    }
}
