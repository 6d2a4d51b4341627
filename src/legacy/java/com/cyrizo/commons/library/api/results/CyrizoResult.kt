/*
 * Tracks one asynchronous query and races its completion against a timeout. execute marks it
 * PROCESSING, schedules timeoutTask and hands the work to serviceExecutor. cancel, failed, success
 * and timeoutTask all change status under the same lock. cancel and the timeout act only while
 * PROCESSING, and failed or success refuse after a cancel or timeout, so a late completion is
 * dropped. Every status change then shuts down both executors through updateStatus.
 */
package com.cyrizo.commons.library.api.results

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

open class CyrizoResult(
        val serviceExecutor: ExecutorService = Executors.newSingleThreadExecutor(),
        timeout: Long = DEFAULT_TIMEOUT,
        timeoutUnit: TimeUnit = DEFAULT_TIMEOUT_UNIT) {

    @Volatile
    var status: QueryStatus = QueryStatus.INITIALIZED
    /**
     * TimeUnit.convert truncates. For example, 1500 ms gives 1 second, and 500 ms gives 0, which
     * makes the timeout fire at once.
     */
    val timeInSeconds = TimeUnit.SECONDS.convert(timeout, timeoutUnit)
    /**
     * Has a single thread per result and is shut down in cancelTimeout after the first status
     * change.
     */
    val serviceTimeout: ScheduledExecutorService = Executors.newScheduledThreadPool(1)
    var scheduledServiceResult: ScheduledFuture<*>? = null
    // Marks the query as timed out if it is still processing when the timeout fires, holding the
    // lock that cancel, failed and success take.
    private val timeoutTask = Runnable {
        synchronized(this) { if (status == QueryStatus.PROCESSING) { updateStatus(QueryStatus.TIMED_OUT) } }
    }

    @Synchronized
    fun cancel() {
        if (this.status == QueryStatus.PROCESSING) {
            updateStatus(QueryStatus.CANCELLED)
        }
    }

    fun execute(runnable: Runnable) {
        // Set before scheduling and submitting, so that timeoutTask or cancel see a running query
        // even if they fire immediately.
        this.status = QueryStatus.PROCESSING
        this.scheduledServiceResult = serviceTimeout.schedule(timeoutTask, timeInSeconds, TimeUnit.SECONDS)
        this.serviceExecutor.execute(runnable)
    }

    @Synchronized
    fun failed(): Boolean {
        // Only CANCELLED and TIMED_OUT refuse. Any other status, including INITIALIZED or an
        // earlier SUCCESS, is replaced by FAILED.
        if (this.status == QueryStatus.CANCELLED || this.status == QueryStatus.TIMED_OUT) {
            return false
        }
        updateStatus(QueryStatus.FAILED)
        return true
    }

    @Synchronized
    fun success(): Boolean {
        if (this.status == QueryStatus.CANCELLED || this.status == QueryStatus.TIMED_OUT) {
            return false
        }
        updateStatus(QueryStatus.SUCCESS)
        return true
    }

    /**
     * Every status change passes through here, so the work executor and the timer are always
     * stopped together.
     */
    private fun updateStatus(status: QueryStatus) {
        this.status = status
        cancelRequest()
        cancelTimeout()
    }

    private fun cancelRequest() {
        if (!this.serviceExecutor.isShutdown) {
            // shutdownNow interrupts the running task and drops any queued ones.
            this.serviceExecutor.shutdownNow()
        }
    }

    private fun cancelTimeout() {
        // cancel(true) may interrupt a timeout that is running, and shutdown lets the scheduler's
        // thread end.
        this.scheduledServiceResult?.cancel(true)
        this.serviceTimeout.shutdown()
    }

    companion object {
        private const val DEFAULT_TIMEOUT = 30L
        private val DEFAULT_TIMEOUT_UNIT = TimeUnit.SECONDS
    }

}
