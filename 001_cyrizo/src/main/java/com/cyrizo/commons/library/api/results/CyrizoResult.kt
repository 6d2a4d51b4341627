package com.cyrizo.commons.library.api.results

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * This class is the parent of all [CyrizoResult]
 */
open class CyrizoResult(
        /**
         * [ExecutorService] that runs the request
         */
        val serviceExecutor: ExecutorService = Executors.newSingleThreadExecutor(),
        time: Long = DEFAULT_TIMEOUT,
        unit: TimeUnit = DEFAULT_TIMEOUT_UNIT
) {

    /**
     * [QueryStatus]
     */
    var status = QueryStatus.INITIALIZED

    /**
     * Request length timeout, in seconds
     */
    val timeInSeconds: Long = TimeUnit.SECONDS.convert(time, unit)

    /**
     * [ScheduledExecutorService] that cancels the request at the given time
     */
    val serviceTimeout: ScheduledExecutorService = Executors.newScheduledThreadPool(1)
    /**
     * Null until execute schedules the timeout.
     */
    var scheduledServiceResult: ScheduledFuture<*>? = null

    /**
     * [Runnable]. When triggered, a request still processing is marked as [QueryStatus.TIMED_OUT].
     */
    private val r = Runnable {
        // Only a request that is still processing can time out. A finished or cancelled one keeps
        // its status.
        if (status === QueryStatus.PROCESSING) {
            updateStatus(QueryStatus.TIMED_OUT)
        }
    }

    companion object {

        /**
         * Default time in seconds until a call is timed out
         */
        private const val DEFAULT_TIMEOUT = 30L
        private val DEFAULT_TIMEOUT_UNIT = TimeUnit.SECONDS
    }

    /**
     * Cancels a request and sets status as [QueryStatus.CANCELLED]
     */
    fun cancel() {
        // Does nothing unless the request is processing, so a finished result cannot be turned
        // into CANCELLED.
        if (status === QueryStatus.PROCESSING) {
            updateStatus(QueryStatus.CANCELLED)
        }
    }

    fun execute(runnable: Runnable) {
        status = QueryStatus.PROCESSING
        // timeInSeconds is truncated when converted. For example, 1500 ms becomes 1 s, and
        // anything under a second becomes 0, which fires the timeout at once.
        scheduledServiceResult = serviceTimeout.schedule(r, timeInSeconds, TimeUnit.SECONDS)

        serviceExecutor.execute(runnable)
    }

    /**
     * Cancels a request and sets status as [QueryStatus.FAILED].
     * Ignored if called while the task is in a [QueryStatus.CANCELLED] or [QueryStatus.TIMED_OUT] state.
     *
     * @return true if the result was updated, false if the result was ignored.
     *
     * @see QueryStatus
     */
    fun failed(): Boolean {
        // CANCELLED and TIMED_OUT are final for failed() and success(). A later completion cannot
        // overwrite them.
        if (status === QueryStatus.CANCELLED || status === QueryStatus.TIMED_OUT)
            return false
        updateStatus(QueryStatus.FAILED)

        return true
    }

    /**
     * Cancels a request and sets status as [QueryStatus.SUCCESS]
     * Ignored if called while the task is in a [QueryStatus.CANCELLED] or [QueryStatus.TIMED_OUT] state.
     * @return true if the result was updated, false if the result was ignored.
     *
     * @see QueryStatus
     */
    fun success(): Boolean {
        if (status === QueryStatus.CANCELLED || status === QueryStatus.TIMED_OUT)
            return false
        updateStatus(QueryStatus.SUCCESS)

        return true
    }

    private fun cancelRequest() {
        if (!serviceExecutor.isShutdown)
            serviceExecutor.shutdownNow()
    }

    private fun cancelTimeout() {
        // Passing true interrupts the timeout task if it is already running.
        scheduledServiceResult?.cancel(true)
    }

    private fun updateStatus(newStatus: QueryStatus) {
        status = newStatus
        // Every terminal status shuts down the executor and interrupts running work. This makes
        // the instance one-shot: a later execute would be rejected by the shut-down executor.
        cancelRequest()
        cancelTimeout()
    }

}
