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
import com.cyrizo.commons.library.models.State
import com.cyrizo.internal.db.CommonsDatabase
import com.cyrizo.internal.db.CtxDataDAO
import java.util.concurrent.TimeUnit
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

const val TAG_ANALYTICS = "Analytics"
/**
 * Both intervals are read as minutes by the periodic work requests.
 */
const val UPLOAD_INTERVAL_UNMETERED = 20L
const val UPLOAD_INTERVAL_METERED = 60L

const val CTX_DATA_ENDPOINT = "/context/ctxdata"

/**
 * Analytics module of Cyrizo.
 *
 * Records analytics events in the local database and uploads the pending ones to the server,
 * either on demand through [flush] or periodically through metered and unmetered workers.
 */
open class Analytics(private val context: Context) {

    /**
     * Shared DAO used by track, destroy and checkIfUnique; the private flush gets its own DAO from
     * the same database.
     */
    private val ctxDataDAO = CommonsDatabase.getDatabase(context).ctxDataDAO()

    companion object {
        const val TAG_UNMETERED_WORK = "com.cyrizo.commons.library.analytics.unmeteredWork"
        const val TAG_METERED_WORK = "com.cyrizo.commons.library.analytics.meteredWork"
    }

    /**
     * Only the given text is logged; the exception itself is dropped, and no flush callback is
     * called from here.
     */
    private fun exceptionHandlerBuilder(text: String = "Error executing the CoroutineScope") =
            object : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler) {
                override fun handleException(context: CoroutineContext, exception: Throwable) {
                    Logger.appendTag(TAG_ANALYTICS).e(text)
                }
            }

    /**
     * An analytics event to be recorded.
     *
     * @property analyticsScope String
     * @property action String
     * @property value Boolean
     * @property timestamp Long
     * @property valueString String
     * @constructor
     */
    data class AnalyticsEvent(
        val analyticsScope: String,
        val action: String,
        val value: Boolean = true,
        val timestamp: Long,
        val valueString: String = ""
    )

    /**
     * To ctx data.
     *
     * @param event AnalyticsEvent
     * @return CtxData
     */
    private fun toCtxData(event: AnalyticsEvent): CtxData {
        val analyticsJson = JSONObject()
        /**
         * The same id goes into the JSON and onto the row, e.g. scope "x" gives "ctx.cyrizo.x".
         */
        val dataTypeID = "ctx.cyrizo.${event.analyticsScope}"

        analyticsJson.put("dataTypeID", dataTypeID)

        val valueJson = JSONObject()

        /**
         * A non-empty valueString takes precedence, so the Boolean value is sent only when
         * valueString is empty.
         */
        if (event.valueString.isNotEmpty()) {
            valueJson.put(event.action, event.valueString)
        } else {
            valueJson.put(event.action, event.value)
        }

        analyticsJson.put("value", valueJson)
        /**
         * The JSON gets whole seconds while the row keeps the raw value, e.g. 12345678 becomes
         * 12345.
         */
        analyticsJson.put("timestamp", (event.timestamp / 1000))
        return CtxData(
            value = analyticsJson.toString(), pluginID = dataTypeID, timestamp = event.timestamp
        )
    }

    /**
     * Flush.
     *
     * @param callback invoked with the success flag and the exception, if any
     * @param async Boolean
     */
    @Throws(CyrizoException::class)
    fun flush(callback: ((Boolean, Exception?) -> Unit)? = null, async: Boolean = true) {
        Logger.appendTag(TAG_ANALYTICS).i("Flushing analytics data")
        if (async) {
            CoroutineScope(Dispatchers.IO).launch(exceptionHandlerBuilder("Failed to execute CoroutineScope in Analytics.flush().")) {
                try {
                    // With one argument this resolves to the private overload, not back to this
                    // function, so it does not recurse.
                    flush(callback)
                } catch (e: Exception) {
                    callback?.invoke(false, e)
                    Logger.appendTag(TAG_ANALYTICS).e("Flushing analytics data failed", e)
                }
            }
        } else {
            // Runs on the caller's thread, including the database reads and writes and the network
            // post.
            flush(callback)
        }
    }

    @Throws(CyrizoException::class)
    private fun flush(callback: ((Boolean, Exception?) -> Unit)?) {
        var inFlight: List<CtxData>? = null
        try {
            // One flush runs at a time across instances, so an on-demand flush and a worker cannot
            // both read the same PENDING rows before either marks them INFLIGHT.
            synchronized(Companion) { with(CommonsDatabase.getDatabase(context).ctxDataDAO()) {
                // Rows are marked INFLIGHT and saved before the post, so another flush reading
                // PENDING rows skips them.
                val ctxData = getAllByState(State.PENDING)
                if (!ctxData.isNullOrEmpty()) {
                    Logger.appendTag(TAG_ANALYTICS).i("Flushing analytics data - Non-Empty list")
                    ctxData.forEach {
                        it.state = State.INFLIGHT
                    }
                    updateCtxData(ctxData)
                    inFlight = ctxData
                    // Each row value is already a JSON object, so joining them gives one JSON
                    // array body; two rows "a" and "b" give "[a,b]".
                    val result = FlyAway.post<Any>(
                        context,
                        CTX_DATA_ENDPOINT,
                        ctxData.joinToString(
                            separator = ",", prefix = "[", postfix = "]"
                        ) { it.value },
                        null,
                        "AnalyticsWorker.doWork",
                        null
                    )
                    if (result.status == RequestStatus.COMPLETED) {
                        // Sent rows are deleted; on any other status they go back to PENDING and
                        // are picked up by a later flush.
                        deleteMany(ctxData)
                        callback?.invoke(true, null)
                        Logger.appendTag(TAG_ANALYTICS).i("Flushing analytics data success")
                    } else {
                        ctxData.forEach {
                            it.state = State.PENDING
                        }
                        updateCtxData(ctxData)
                        callback?.invoke(false, result.exception)
                        Logger.appendTag(TAG_ANALYTICS).e("Flushing analytics data failed", result.exception)
                    }
                } else {
                    // A null or empty list counts as success and nothing is posted.
                    callback?.invoke(true, null)
                    Logger.appendTag(TAG_ANALYTICS).i("Flushing analytics data - Empty list, nothing sent")
                }
            } }
        } catch (e: Exception) {
            // Rows left INFLIGHT by the failure go back to PENDING for a later flush.
            inFlight?.let { rows ->
                rows.forEach { it.state = State.PENDING }
                runCatching { ctxDataDAO.updateCtxData(rows) }
            }
            callback?.invoke(false, e)
            Logger.appendTag(TAG_ANALYTICS).e("Flushing analytics data failed", e)
        }
    }


    /**
     * Schedule workers.
     */
    fun scheduleWorkers() {
        // Schedules metered and unmetered workers.
        scheduleMeteredWorker()
        scheduleUnmeteredWorker()
        Logger.appendTag(TAG_ANALYTICS).i("Analytics workers are scheduled")
    }

    /**
     * Cancel workers.
     */
    fun cancelWorkers() {
        // Cancels metered and unmetered workers.
        cancelUnmeteredWork()
        cancelMeteredWork()
        Logger.appendTag(TAG_ANALYTICS).i("Analytics workers are cancelled")
    }

    /**
     * Destroy.
     */
    fun destroy() {
        /**
         * Stops all work (metered and unmetered),
         * and clears the database.
         */
        cancelWorkers()
        // The table is cleared in the background, so destroy returns before the rows are gone.
        CoroutineScope(Dispatchers.IO).launch(exceptionHandlerBuilder("Failed to execute CoroutineScope in Analytics.destroy().")) {
            ctxDataDAO?.deleteAll()
            Logger.appendTag(TAG_ANALYTICS).i("Ctxdata database in Commons cleared")
        }
    }

    /**
     * Cancel unmetered work.
     */
    private fun cancelUnmeteredWork() {
        // The unique work name is the same string used as the tag when scheduling.
        WorkManager.getInstance(context)
            .cancelUniqueWork(TAG_UNMETERED_WORK)
    }

    /**
     * Cancel metered work.
     */
    private fun cancelMeteredWork() {
        WorkManager.getInstance(context)
            .cancelUniqueWork(TAG_METERED_WORK)
    }

    /**
     * Schedule metered worker.
     */
    private fun scheduleMeteredWorker() {
        // Constraints for when the metered worker to be executed.
        val constraintsMetered = Constraints.Builder().setRequiredNetworkType(
            NetworkType.METERED
        ).build()

        // Request in which the metered worker will be executed.
        val workRequestMetered =
            PeriodicWorkRequest.Builder(
                ContextReporterWorker::class.java,
                UPLOAD_INTERVAL_METERED,
                TimeUnit.MINUTES
            ).setConstraints(
                constraintsMetered
            ).addTag(TAG_METERED_WORK)
                .build()

        // KEEP leaves an existing work with this name untouched, so repeated scheduling does not
        // restart its period.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            TAG_METERED_WORK,
            ExistingPeriodicWorkPolicy.KEEP,
            workRequestMetered
        )
    }

    /**
     * Schedule unmetered worker.
     */
    private fun scheduleUnmeteredWorker() {
        // Constraints for when the unmetered worker to be executed.
        val constraintsUnmetered = Constraints.Builder().setRequiredNetworkType(
            NetworkType.UNMETERED
        ).build()

        // Request in which the unmetered worker will be executed.
        val workRequestUnmetered =
            PeriodicWorkRequest.Builder(
                ContextReporterWorker::class.java,
                UPLOAD_INTERVAL_UNMETERED,
                TimeUnit.MINUTES
            ).setConstraints(
                constraintsUnmetered
            ).addTag(TAG_UNMETERED_WORK)
                .build()

        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            TAG_UNMETERED_WORK,
            ExistingPeriodicWorkPolicy.KEEP,
            workRequestUnmetered
        )
    }

    /**
     * Track.
     *
     * @param event AnalyticsEvent
     */
    protected fun track(event: AnalyticsEvent) {
        CoroutineScope(Dispatchers.IO).launch(exceptionHandlerBuilder("Failed to execute CoroutineScope in Analytics.track().")) {
            try {
                val ctxData = toCtxData(event)
                Logger.appendTag(TAG_ANALYTICS).i("Received event: $ctxData")
                // Duplicates are judged by the full JSON value, and its timestamp is in seconds.
                // The same event at 5000 ms and 5999 ms therefore gives identical text and is
                // stored once. The insert holds the same lock as the check, so two tracks of one
                // value cannot both pass it.
                synchronized(this@Analytics) {
                    if (checkIfUnique(ctxData)) {
                        ctxDataDAO?.insert(ctxData)
                        Logger.appendTag(TAG_ANALYTICS).i("Recorded event: ${ctxData.id} - ${ctxData.value}")
                    }
                }
            } catch (e: Exception) {
                Logger.appendTag(TAG_ANALYTICS).e("Tracking analytics data failed", e)
            }
        }
    }

    /**
     * Check if unique.
     *
     * @param ctxData CtxData
     * @return Boolean
     */
    internal fun checkIfUnique(ctxData: CtxData): Boolean {
        // Locks on this instance only, so lookups from other Analytics objects are not serialised
        // with these.
        return synchronized(this) {
            ctxDataDAO?.getDataByValue(ctxData.value) == null
        }
    }
}
