package com.cyrizo.internal

import androidx.annotation.VisibleForTesting
import com.cyrizo.commons.library.analytics.Analytics
import com.cyrizo.commons.library.exceptions.CyrizoException
import com.cyrizo.commons.library.logging.Logger
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn

/**
 * Loading this object starts collecting run eagerly on Dispatchers.Default, so queued tasks flush
 * without any subscriber.
 */
internal object AnalyticsDebounceManager {

    internal const val TAG = "AnalyticsDebounceManager"

    /**
     * Milliseconds passed to debounce; 3000L is 3 seconds. It is read once when run is built, so
     * later changes do not alter the delay.
     */
    internal var intervalInMillis = 3000L

    @VisibleForTesting
    val debounceQueue = ConcurrentLinkedQueue<DebounceTask>()

    /**
     * Counts added tasks so the debounced flow below gets a new emission.
     */
    private val newValue = MutableStateFlow(0L)

    /**
     * Once no task has been added for [intervalInMillis], flushes analytics for the
     * first queued task and reports that outcome to every task still in the queue.
     */
    @FlowPreview
    @ExperimentalCoroutinesApi
    val run = newValue.combine(newValue) { _, _ -> emptyFlow<Int>() }.debounce(intervalInMillis).onEach {
        synchronized(debounceQueue) {
            if (debounceQueue.isNotEmpty()) {
                var result = false
                var error: Exception? = null
                // Only the first queued task triggers a flush. That single flush covers every task
                // queued in this quiet window.
                val task = debounceQueue.poll()
                if (null != task) {
                    Analytics(task.context).flush({ success, exception ->
                        result = success
                        error = exception
                        task.basicResult?.apply {
                            if (success) {
                                Logger.appendTag(TAG).d("Flush called successful.")
                                setSuccess()
                            } else {
                                Logger.appendTag(TAG).d("Flush called not successful.")
                                setFailed(CyrizoException(exception))
                            }
                        }
                        // Tasks still queued when the flush reports back get the same success or
                        // failure.
                        while (debounceQueue.isNotEmpty()) {
                            val t = debounceQueue.poll()
                            when {
                                result -> t?.basicResult?.setSuccess()
                                else -> t?.basicResult?.setFailed(CyrizoException(error))
                            }
                        }
                    })
                }
            }
        }
    }.stateIn(CoroutineScope(Dispatchers.Default), SharingStarted.Eagerly, Any())

    fun addTask(debounceTask: DebounceTask) {
        debounceQueue.add(debounceTask)
        Logger.appendTag(TAG).d("New task added, total task to debounce: ${debounceQueue.size}")
        // StateFlow ignores an equal value, so a count that never comes back to an earlier value
        // forces an emission that restarts the debounce timer (two flips of a flag would not).
        newValue.value = newValue.value + 1
    }
}
