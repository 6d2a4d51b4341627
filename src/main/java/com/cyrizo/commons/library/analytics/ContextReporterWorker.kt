package com.cyrizo.commons.library.analytics

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.cyrizo.commons.library.exceptions.CyrizoException
import com.cyrizo.commons.library.logging.Logger

class ContextReporterWorker(context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters) {

    companion object {
        private const val TAG_LOGGING = "Analytics"

        /**
         * Shared entry point so a flush can run with only a Context, outside a WorkManager worker.
         * Only CyrizoException becomes a failure result; any other exception propagates to the
         * caller.
         */
        fun doWork(applicationContext: Context): Result {
            return try {
                Analytics(applicationContext).flush()
                Logger.appendTag(TAG_LOGGING).i("Analytics worker ran successfully")
                Result.success()
            } catch (e: CyrizoException) {
                Logger.appendTag(TAG_LOGGING).e( "Analytics worker failed", e)
                // Result.failure() tells WorkManager not to retry this run, so unsent analytics
                // wait for the next scheduled run.
                Result.failure()
            }
        }
    }

    override fun doWork(): Result {
        return doWork(this.applicationContext)
    }
}
