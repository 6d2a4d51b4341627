/*
 * Checks that the debouncers turn several analytics flush requests into fewer gateway calls. Setup
 * stores one pending CtxData row and scripts a single empty 200 reply, so a requestCount of 1
 * shows that two or four flush requests reached the server as one. Each BasicResult handed in must
 * still end in SUCCESS.
 */
package com.cyrizo.internal

import com.cyrizo.commons.library.api.results.BasicResult
import com.cyrizo.commons.library.api.results.QueryStatus
import com.cyrizo.commons.library.models.CtxData
import com.cyrizo.internal.db.CommonsDatabase
import com.cyrizo.testing.SdkTest
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class DebounceTest : SdkTest() {

    @Before
    fun onePendingRow() {
        configureGateway()
        // get() blocks until the insert has finished, so the row exists before any flush.
        Executors.newSingleThreadExecutor().submit {
            CommonsDatabase.getDatabase(context).ctxDataDAO().insert(CtxData(timestamp = 1, value = "{}", pluginID = "ctx.cyrizo.x"))
        }.get()
        server.enqueue(MockResponse())
    }

    /** Both requests hear the outcome of one flush. */
    private fun awaitSuccess(results: List<BasicResult>) = await { results.takeIf { r -> r.all { it.status == QueryStatus.SUCCESS } } }

    @Test
    fun debouncerFiresAtOnceAndOnceMoreForACallHeldBack() {
        val results = List(2) { BasicResult() }
        results.forEach { Debouncer.getInstance().call(DebouncerAnalyticsReporting(context, it)) }
        awaitSuccess(results)
        assertEquals(1, server.requestCount)
    }

    @Test
    fun aCallHeldBackFiresOnlyItsOwnEventAgain() {
        val fired = ConcurrentLinkedQueue<String>()
        fun event(name: String, waitMs: Long) = object : Debounce(name, waitMs, TimeUnit.MILLISECONDS) {
            override fun doSomething() { fired += name }
        }
        val slow = event("slow", 400)
        val fast = event("fast", 100)
        // Expected: slow fires at once, and fast, a different name, also fires at once. The second
        // slow is held back and fires once more after its 400 ms; the 1 s sleep outlasts that
        // wait.
        Debouncer.getInstance().apply { call(slow); call(fast); call(slow) }
        Thread.sleep(1_000)
        assertEquals(listOf("slow", "fast", "slow"), fired.toList())
    }

    @Test
    fun debounceManagerCoalescesTasksIntoOneFlush() {
        // The second round finds the manager's flow already running.
        repeat(2) {
            val results = List(2) { BasicResult() }
            results.forEach { AnalyticsDebounceManager.addTask(DebounceTask(context, it)) }
            awaitSuccess(results)
        }
        assertEquals(1, server.requestCount)
    }
}
