/*
 * Exercises Analytics against the mock gateway. Events recorded through track become PENDING
 * CtxData rows. flush posts the pending rows as one JSON array to /context/ctxdata and deletes
 * them only on success. The periodic workers run that flush when WorkManager fires them. Rows are
 * stored asynchronously, so tests wait with await before asserting, and every database read goes
 * through io.
 */
package com.cyrizo.commons.library.analytics

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.cyrizo.commons.library.models.CtxData
import com.cyrizo.commons.library.models.State
import com.cyrizo.internal.db.CommonsDatabase
import com.cyrizo.testing.SdkTest
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class AnalyticsTest : SdkTest() {

    /** A module of the SDK: records its events through the protected track. */
    class Events(context: Context) : Analytics(context) {
        /**
         * Gives the test a way to call the protected track. The scope is stored under the
         * ctx.cyrizo. prefix, so "x" becomes ctx.cyrizo.x.
         */
        fun record(scope: String, timestamp: Long) = track(AnalyticsEvent(scope, "open", timestamp = timestamp))
    }

    @Before
    fun configure() {
        configureGateway()
    }

    /** Room refuses the main thread, where Robolectric runs the test. */
    private fun <T> io(block: () -> T): T = Executors.newSingleThreadExecutor().submit(Callable(block)).get()

    private fun rows(): List<CtxData> = io { CommonsDatabase.getDatabase(context).ctxDataDAO().all }

    @Test
    fun trackStoresAPendingRowOncePerValue() {
        // Two events of the same scope and action, at timestamps 5000 and 5999, must end up as a
        // single stored row.
        Events(context).apply { record("x", 5000); record("x", 5999) }
        val row = await { rows().firstOrNull() }
        // Waits past the first row so that a late second insert would show up before the
        // comparison.
        Thread.sleep(500)
        assertEquals(listOf(row), rows())
        assertEquals("ctx.cyrizo.x" to State.PENDING, row.pluginID to row.state)
    }

    @Test
    fun flushSendsPendingRowsAsOneArrayKeepingThemOnFailure() {
        Events(context).apply { record("x", 1000); record("y", 2000) }
        await { rows().takeIf { it.size == 2 } }
        val outcomes = LinkedBlockingQueue<Boolean>()
        // The call with false reports its outcome before returning, so outcomes.poll needs no
        // timeout. The default call below is polled with one.
        fun syncFlush() = io { Analytics(context).flush({ ok, _ -> outcomes.add(ok) }, false) }

        // A 500 makes flush report false and leaves both rows PENDING for a later attempt.
        server.enqueue(MockResponse().setResponseCode(500))
        syncFlush()
        assertEquals(false, outcomes.poll())
        assertEquals(listOf(State.PENDING, State.PENDING), rows().map { it.state })

        server.enqueue(MockResponse())
        Analytics(context).flush({ ok, _ -> outcomes.add(ok) })
        assertEquals(true, outcomes.poll(10, SECONDS))
        // The first recorded request is the failed 500 attempt; the second is the successful
        // upload checked below.
        server.takeRequest()
        val sent = server.takeRequest()
        val body = JSONArray(sent.body.readUtf8())
        assertEquals("/context/ctxdata", sent.path)
        // Each array element carries its row's plugin id as dataTypeID.
        assertEquals(setOf("ctx.cyrizo.x", "ctx.cyrizo.y"), (0 until body.length()).map { body.getJSONObject(it).getString("dataTypeID") }.toSet())
        assertEquals(emptyList<CtxData>(), rows())

        // With nothing pending, flush reports true without a request, so the count stays at the
        // two made above.
        syncFlush()
        assertEquals(true, outcomes.poll())
        assertEquals(2, server.requestCount)
    }

    @Test
    fun workersFlushWhenWorkManagerRunsThem() {
        val analytics = Analytics(context)
        val workManager = WorkManager.getInstance(context)
        // Each unique work name must hold exactly one WorkInfo; single throws otherwise.
        fun work(tag: String) = workManager.getWorkInfosForUniqueWork(tag).get().single()
        fun recordAndAwait() {
            // A fresh timestamp on every call, so each round stores a new pending row.
            Events(context).record("x", System.nanoTime())
            await { rows().filter { it.state == State.PENDING }.ifEmpty { null } }
            // One success response is queued per round, for the upload that round expects.
            server.enqueue(MockResponse())
        }

        recordAndAwait()
        analytics.scheduleWorkers()
        val id = work(Analytics.TAG_UNMETERED_WORK).id
        // The test driver marks constraints and the period delay as met, so the unmetered periodic
        // work runs now.
        WorkManagerTestInitHelper.getTestDriver(context)!!.apply { setAllConstraintsMet(id); setPeriodDelayMet(id) }
        assertEquals("/context/ctxdata", server.takeRequest(10, SECONDS)?.path)

        recordAndAwait()
        // Runs AnalyticsWorker directly, outside WorkManager, and expects success after its
        // upload.
        val worker = TestListenableWorkerBuilder.from(context, AnalyticsWorker::class.java).build()
        assertEquals(ListenableWorker.Result.success(), worker.startWork().get())
        assertEquals("/context/ctxdata", server.takeRequest(10, SECONDS)?.path)

        recordAndAwait()
        // destroy cancels both unique works. The pending row of this round is gone afterwards,
        // which the final await waits for.
        analytics.destroy()
        assertEquals(WorkInfo.State.CANCELLED, work(Analytics.TAG_METERED_WORK).state)
        assertEquals(WorkInfo.State.CANCELLED, work(Analytics.TAG_UNMETERED_WORK).state)
        await { rows().isEmpty().takeIf { it } }
    }
}
