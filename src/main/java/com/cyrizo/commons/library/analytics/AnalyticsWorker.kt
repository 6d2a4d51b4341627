/*
 * Background job that WorkManager runs for both schedules set up by Analytics.scheduleWorkers.
 * Each run builds a new Analytics on the application context and calls flush with its defaults,
 * which hands the upload to a background thread. A CyrizoException thrown by that call yields
 * failure; otherwise the run reports success.
 */
package com.cyrizo.commons.library.analytics

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.cyrizo.commons.library.exceptions.CyrizoException
import com.cyrizo.commons.library.logging.Logger

class AnalyticsWorker(context: Context, workerParameters: WorkerParameters) :
    Worker(context, workerParameters) {

    override fun doWork(): Result {
        return doWork(applicationContext)
    }

    companion object {
        private const val TAG_LOGGING = "Analytics"

        /**
         * Kept in the companion so a flush can run with only a Context.
         */
        fun doWork(applicationContext: Context): ListenableWorker.Result {
            return try {
                Analytics(applicationContext).flush()
                Logger.appendTag(TAG_LOGGING).i("Analytics worker ran successfully")
                ListenableWorker.Result.success()
            } catch (exception: CyrizoException) {
                Logger.appendTag(TAG_LOGGING).e("Analytics worker failed", exception)
                ListenableWorker.Result.failure()
            }
        }
    }
}
