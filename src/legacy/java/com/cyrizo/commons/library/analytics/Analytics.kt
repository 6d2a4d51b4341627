/*
 * Buffers analytics events as JSON rows in a local database and uploads them in batches. track
 * turns an event into a CtxData row on a background thread and stores it unless an identical row
 * exists. flush reads every stored row, posts them as one JSON array and deletes the sent rows
 * only when the request completes. scheduleWorkers registers two periodic AnalyticsWorker jobs,
 * one per network type, and those jobs call flush. cancelWorkers and destroy remove the jobs, and
 * destroy also empties the table.
 */
package com.cyrizo.commons.library.analytics

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.cyrizo.commons.library.api.FlyAway
import com.cyrizo.commons.library.exceptions.CyrizoException
import com.cyrizo.commons.library.http.RequestStatus
import com.cyrizo.commons.library.logging.Logger
import com.cyrizo.commons.library.models.CtxData
import com.cyrizo.internal.db.CommonsDatabase
import com.cyrizo.internal.db.CtxDataDAO
import org.json.JSONObject
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Core SDK functionality to record context.
 *
 * @param context Context
 */
open class Analytics(private val context: Context) {

    /**
     * Each value serves as both the unique work name and the tag of one periodic request;
     * cancelling goes by the unique name.
     */
    companion object {
        const val TAG_METERED_WORK = "com.cyrizo.commons.library.analytics.meteredWork"
        const val TAG_UNMETERED_WORK = "com.cyrizo.commons.library.analytics.unmeteredWork"
    }

    private val TAG_LOGGING = "Analytics"
    /**
     * Repeat intervals in minutes, as they are passed with TimeUnit.MINUTES: a metered network
     * gets an upload every 60 minutes, an unmetered one every 20.
     */
    private val UPLOAD_INTERVAL_METERED: Long = 60
    private val UPLOAD_INTERVAL_UNMETERED: Long = 20

    private val CTX_DATA_ENDPOINT = "/context/ctxdata"

    /**
     * Obtained once at construction and shared by track, checkIfUnique and destroy.
     */
    private val ctxDataDAO: CtxDataDAO =
        CommonsDatabase.getDatabase(context).ctxDataDAO()

    @Deprecated("@deprecated in version 2.3.0, will be removed in version 4.0.0")
    data class Event(
        val analyticsScope: String,
        val action: String,
        val dataId: String,
        val timestamp: Long,
    )

    /**
     * value defaults to true, so an event that passes no value records its action as a true flag.
     */
    data class AnalyticsEvent(
        val analyticsScope: String,
        val action: String,
        val value: Boolean = true,
        val timestamp: Long,
    )

    /**
     * Builds a JSON object with dataTypeID ctx.cyrizo.<scope>, a value object holding the single
     * key query.<action>.<dataId> set to true, and timestamp in whole seconds; for example,
     * 1700500 ms is written as 1700, while CtxData keeps the millisecond value.
     */
    @Deprecated("@deprecated in version 2.3.0, will be removed in version 4.0.0")
    private fun toCtxData(event: Event): CtxData {
        val analyticsJson = JSONObject()
        analyticsJson.put(
            "dataTypeID",
            "ctx.cyrizo.${event.analyticsScope}"
        )

        val valueJson = JSONObject()
        valueJson.put(
            "query.${event.action}.${event.dataId}",
            true
        )

        analyticsJson.put("value", valueJson)
        analyticsJson.put("timestamp", event.timestamp / 1000)

        return CtxData(value = analyticsJson.toString(), timestamp = event.timestamp)
    }

    /**
     * Same layout as the deprecated overload, but the value object maps the action to the event's
     * value, so action opened with value false gives a value object of opened: false.
     */
    private fun toCtxData(event: AnalyticsEvent): CtxData {
        val analyticsJson = JSONObject()
        analyticsJson.put(
            "dataTypeID",
            "ctx.cyrizo.${event.analyticsScope}"
        )

        val valueJson = JSONObject()
        valueJson.put(
            event.action,
            event.value
        )

        analyticsJson.put("value", valueJson)
        analyticsJson.put("timestamp", event.timestamp / 1000)

        return CtxData(value = analyticsJson.toString(), timestamp = event.timestamp)
    }


    /**
     * With async true, the work runs on a new single-thread executor and this call returns at
     * once; an exception there is passed to callback with false and logged, not thrown. With async
     * false, the upload runs on the calling thread and its exceptions reach the caller.
     */
    @Throws(CyrizoException::class)
    fun flush(
        callback: ((success: Boolean, exception: Exception?) -> Unit)? = null,
        async: Boolean = true
    ) {
        Logger.appendTag(TAG_LOGGING).i("Flushing analytics data")
        if (async) {
            val executorService = Executors.newSingleThreadExecutor()
            executorService.execute {
                try {
                    // A single argument resolves to the private overload, which needs no default,
                    // so this does not re-enter the async branch.
                    flush(callback)
                } catch (exception: Exception) {
                    callback?.invoke(false, exception)
                    Logger.appendTag(TAG_LOGGING).e("Flushing analytics data failed", exception)
                }
            }
            // shutdown still lets the queued flush finish, then lets the thread end.
            executorService.shutdown()
        } else {
            flush(callback)
        }
    }

    /**
     * Rows are read once; only that list is sent and later deleted, so rows inserted during the
     * upload stay for the next flush.
     */
    @Throws(CyrizoException::class)
    private fun flush(callback: ((success: Boolean, exception: Exception?) -> Unit)? = null) {
        val ctxDataDAO = CommonsDatabase.getDatabase(context).ctxDataDAO()
        val ctxData = ctxDataDAO.getAll()

        if (ctxData.isNotEmpty()) {
            Logger.appendTag(TAG_LOGGING).i("Flushing analytics data - Non-Empty list")

            // Each stored value is the text of one JSON object, so joining them with commas inside
            // brackets yields one JSON array, for example [{...},{...}] for two rows.
            val httpResult =
                FlyAway.post(
                    context,
                    CTX_DATA_ENDPOINT,
                    ctxData.joinToString(",", "[", "]") { it.value },
                    null,
                    "AnalyticsWorker.doWork",
                    null
                )
            // Rows are deleted only on COMPLETED; any other status keeps them, so a later run
            // sends them again.
            if (httpResult.status == RequestStatus.COMPLETED) {
                ctxDataDAO.deleteMany(ctxData)
                callback?.invoke(true, null)
                Logger.appendTag(TAG_LOGGING).i("Flushing analytics data success")
            } else {
                callback?.invoke(false, httpResult.exception)
                Logger.appendTag(TAG_LOGGING)
                    .e("Flushing analytics data failed", httpResult.exception)
            }
        } else {
            // An empty table counts as success and makes no request.
            callback?.invoke(true, null)
            Logger.appendTag(TAG_LOGGING)
                .i("Flushing analytics data - Empty list, nothing sent")
        }
    }

    /**
     * Schedules analytics workers.
     */
    fun scheduleWorkers() {
        // Both requests run AnalyticsWorker; with the KEEP policy, calling this again leaves an
        // already enqueued schedule unchanged instead of restarting its interval.
        scheduleMeteredWorker()
        scheduleUnmeteredWorker()
        Logger.appendTag(TAG_LOGGING).i("Analytics workers are scheduled")
    }

    fun cancelWorkers() {
        cancelUnmeteredWork()
        cancelMeteredWork()
        Logger.appendTag(TAG_LOGGING).i("Analytics workers are cancelled")
    }

    /**
     * Workers are cancelled on the calling thread, while the table is cleared on a background
     * thread, so rows may still exist when this returns.
     */
    fun destroy() {
        cancelWorkers()
        val executorService = Executors.newSingleThreadExecutor()
        executorService.execute {
            ctxDataDAO.deleteAll()
            Logger.appendTag(TAG_LOGGING).i("Ctxdata database in Commons cleared")
        }
        executorService.shutdown()
    }

    private fun cancelUnmeteredWork() {
        val workManager = WorkManager.getInstance()
        workManager.cancelUniqueWork(TAG_UNMETERED_WORK)
    }

    private fun cancelMeteredWork() {
        val workManager = WorkManager.getInstance()
        workManager.cancelUniqueWork(TAG_METERED_WORK)
    }

    /**
     * The job runs only while the device is on a metered network; scheduleUnmeteredWorker does the
     * same for unmetered networks with the shorter interval.
     */
    private fun scheduleMeteredWorker() {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.METERED)
            .build()
        val workRequestMetered =
            PeriodicWorkRequest.Builder(
                AnalyticsWorker::class.java,
                UPLOAD_INTERVAL_METERED,
                TimeUnit.MINUTES
            )
                .setConstraints(constraints)
                .addTag(TAG_METERED_WORK)
                .build()
        val workManager = WorkManager.getInstance()
        workManager.enqueueUniquePeriodicWork(
            TAG_METERED_WORK,
            ExistingPeriodicWorkPolicy.KEEP,
            workRequestMetered
        )
    }

    private fun scheduleUnmeteredWorker() {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.UNMETERED)
            .build()
        val workRequestUnmetered =
            PeriodicWorkRequest.Builder(
                AnalyticsWorker::class.java,
                UPLOAD_INTERVAL_UNMETERED,
                TimeUnit.MINUTES
            )
                .setConstraints(constraints)
                .addTag(TAG_UNMETERED_WORK)
                .build()
        val workManager = WorkManager.getInstance()
        workManager.enqueueUniquePeriodicWork(
            TAG_UNMETERED_WORK,
            ExistingPeriodicWorkPolicy.KEEP,
            workRequestUnmetered
        )
    }

    /**
     * [Protected API] Tracks context data.
     */
    protected fun track(event: AnalyticsEvent) {
        // Each call gets its own executor, so the event is converted and stored off the calling
        // thread, and separate tracks may finish in any order.
        val executorService = Executors.newSingleThreadExecutor()
        executorService.execute {
            val data = toCtxData(event)
            Logger.appendTag(TAG_LOGGING).i("Received event: $data")
            // Rows are matched by their whole JSON text, which includes the timestamp in seconds.
            // The same scope, action and value within one second is stored once. The insert holds
            // the same lock as the check, so two tracks of one value cannot both pass it.
            synchronized(this@Analytics) {
                if (checkIfUnique(data)) {
                    ctxDataDAO.insert(data)
                    Logger.appendTag(TAG_LOGGING).i("Recorded event: ${data.id} - ${data.value}")
                }
            }
        }
        executorService.shutdown()
    }

    @Synchronized
    private fun checkIfUnique(ctxData: CtxData): Boolean {
        val dataFromCursor = ctxDataDAO.getAll()
        for (storedData in dataFromCursor) {
            if (storedData.value == ctxData.value) {
                return false
            }
        }
        return true
    }
}
