package com.cyrizo.commons.library.api.results

import android.os.Handler
import com.cyrizo.commons.library.api.results.callbacks.BaseCallback
import com.cyrizo.commons.library.exceptions.TimeOutException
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
    @Volatile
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
     * [Runnable]. When triggered, a request still processing is marked as [QueryStatus.TIMED_OUT]
     * and its callback is told through [onTimedOut].
     */
    private val timeoutRunnable = Runnable {
        // Only a request that is still processing can time out. A finished or cancelled one keeps
        // its status. The check and the change hold the lock that success() and failed() take.
        val timedOut = synchronized(this) {
            (status === QueryStatus.PROCESSING).also { if (it) updateStatus(QueryStatus.TIMED_OUT) }
        }
        if (timedOut) onTimedOut()
    }

    /**
     * Called once the request has timed out; a result with a callback reports a [TimeOutException].
     */
    protected open fun onTimedOut() {}

    /**
     * Gives [callback] a [TimeOutException], on [handler]'s thread when one is given.
     */
    protected fun notifyTimedOut(callback: BaseCallback?, handler: Handler?) {
        callback?.let {
            if (handler != null) handler.post { it.onException(TimeOutException()) } else it.onException(TimeOutException())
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
    @Synchronized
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
        scheduledServiceResult = serviceTimeout.schedule(timeoutRunnable, timeInSeconds, TimeUnit.SECONDS)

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
    @Synchronized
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
    @Synchronized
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
        // The cancelled task is dropped, so the timer's thread ends.
        serviceTimeout.shutdown()
    }

    private fun updateStatus(newStatus: QueryStatus) {
        status = newStatus
        // Every terminal status shuts down the executor and interrupts running work. This makes
        // the instance one-shot: a later execute would be rejected by the shut-down executor.
        cancelRequest()
        cancelTimeout()
    }

}
