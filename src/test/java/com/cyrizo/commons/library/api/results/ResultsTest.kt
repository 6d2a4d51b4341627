/*
 * Exercises cancelling and timing out BasicResult and CyrizoResult, and paging a PagedResult
 * subclass through three scripted gateway pages. Got keeps a callback's outcome in a field the
 * tests poll with await. pageThrough runs the shared paging scenario and takes the way of asking
 * for each next page as a parameter, so the two paging tests differ only in which callback getMore
 * receives.
 */
package com.cyrizo.commons.library.api.results

import com.cyrizo.commons.library.api.FlyAway
import com.cyrizo.commons.library.api.results.callbacks.BasicResultCallback
import com.cyrizo.commons.library.api.results.callbacks.ObjectResultCallback
import com.cyrizo.commons.library.api.results.callbacks.PagedResultCallback
import com.cyrizo.commons.library.deserializations.IDeserializer
import com.cyrizo.commons.library.exceptions.CyrizoException
import com.cyrizo.commons.library.exceptions.TimeOutException
import com.cyrizo.commons.library.models.JsonParser
import com.cyrizo.commons.library.models.internal.PagedResponse
import com.cyrizo.commons.library.models.internal.Pagination
import com.cyrizo.commons.library.models.internal.QueryParameters
import com.cyrizo.commons.library.utils.ProjectParameters
import com.cyrizo.testing.SdkTest
import android.content.Context
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Records the first outcome of a callback: "ok", the item (or "null"), or the exception. */
class Got<T> : BasicResultCallback, ObjectResultCallback<T> {
    /**
     * The callback's thread writes it and the test thread polls it, so it is volatile; it stays
     * null until an outcome arrives.
     */
    @Volatile var done: Any? = null
    override fun onSuccess() { done = "ok" }
    /**
     * A null item is stored as "null", so done is non-null once any callback has fired.
     */
    override fun onSuccess(item: T) { done = item ?: "null" }
    override fun onException(exception: CyrizoException) { done = exception }
}

/** A settings / preference object: {"name": ...}. */
class Named(var name: String = "") : JsonParser {
    override fun toJson(): JSONObject = JSONObject().put("name", name)
    override fun fromJson(json: String) { name = JSONObject(json).getString("name") }
}

class ResultsTest : SdkTest() {

    @Test
    fun cancelStopsARunningResultAndTimeOutEndsIt() {
        val got = Got<Unit>()
        val result = BasicResult(got)
        val started = CountDownLatch(1)
        val interrupted = CountDownLatch(1)
        // The task signals that it has started and then sleeps; only an interrupt from cancel
        // releases the interrupted latch before the sleep ends.
        result.execute { started.countDown(); try { Thread.sleep(10_000) } catch (e: InterruptedException) { interrupted.countDown() } }
        started.await()
        result.cancel()
        assertEquals(QueryStatus.CANCELLED, result.status)
        assert(interrupted.await(5, TimeUnit.SECONDS))
        // Once the result is cancelled, setSuccess is refused and the callback never sees an
        // outcome.
        assertFalse(result.setSuccess())
        assertNull(got.done)
        assert(result.serviceTimeout.awaitTermination(5, TimeUnit.SECONDS))

        // A one second limit against a five second task; runCatching keeps the task from throwing
        // if its sleep is interrupted.
        val timed = CyrizoResult(Executors.newSingleThreadExecutor(), 1, TimeUnit.SECONDS)
        timed.execute { runCatching { Thread.sleep(5_000) } }
        await { timed.status.takeIf { it == QueryStatus.TIMED_OUT } }
        assertFalse(timed.success())
    }

    @Test
    fun aTimedOutResultTellsItsCallback() {
        val got = Got<Unit>()
        val result = BasicResult(got)
        result.execute { runCatching { Thread.sleep(60_000) } }
        // The task outlasts the 40 second wait, so the TimeOutException must come from the
        // result's own timeout, not from the task ending.
        assert(await(40_000) { got.done } is TimeOutException)
        assertEquals(QueryStatus.TIMED_OUT, result.status)
    }

    /** Pages of {"items": [...], "pagination": {...}}. */
    private class Pages : IDeserializer<PagedResponse<String>>() {
        override fun toJson(obj: PagedResponse<String>) = ""
        override fun fromJson(jsonArray: JSONArray) = throw UnsupportedOperationException()
        /**
         * Maps the items array to strings and the pagination object's limit, offset and
         * totalRecords to a Pagination; a missing key throws JSONException.
         */
        override fun fromJson(json: JSONObject): PagedResponse<String> {
            val items = json.getJSONArray("items")
            val p = json.getJSONObject("pagination")
            return PagedResponse(ArrayList((0 until items.length()).map { items.getString(it) }),
                Pagination(p.getLong("limit"), p.getLong("offset"), p.getLong("totalRecords")))
        }
    }

    private class Items(context: Context, filters: QueryParameters, callback: PagedResultCallback<String>) :
        PagedResult<String>(context, filters, callback) {
        override fun <K : QueryParameters> getMoreRequest(filter: K, callback: PagedResultCallback<String>) {
            val result = FlyAway.get<String>(context, "/items", filter, Pages(), "Items.get")
            // Fetches the next page synchronously and hands the given callback either the page's
            // items and pagination or the request's exception.
            result.response?.let { callback.onSuccess(it.items, it.pagination) } ?: callback.onException(result.exception)
        }
    }

    /** Loads five items two at a time from the scripted gateway; [more] asks for each further page. */
    private fun pageThrough(more: (PagedResult<String>, PagedResultCallback<String>) -> Unit) {
        configureGateway()
        for (offset in 0..4 step 2) {
            // Offsets 0, 2 and 4 give the pages i0,i1, then i2,i3, then i4, because minOf caps the
            // last page at the fifth item.
            val items = JSONArray((offset until minOf(offset + 2, 5)).map { "i$it" })
            val page = JSONObject().put("items", items)
                .put("pagination", JSONObject().put("limit", 2).put("offset", offset).put("totalRecords", 5))
            server.enqueue(MockResponse().setBody(page.toString()))
        }
        val loaded = ArrayList<String>()
        var all = false
        val callback = object : PagedResultCallback<String> {
            override fun onSuccess(items: ArrayList<String>, pagination: Pagination) { loaded.addAll(items) }
            override fun onLoadedAllItems() { all = true }
            // Rethrows, so an error reported by the result is not lost.
            override fun onException(exception: CyrizoException) { throw exception }
        }
        val params = ProjectParameters.Builder().setLimit(2).build()
        val paged = Items(context, params, callback)
        // The first page arrives through execute and setResult; later pages come through
        // getMoreRequest.
        paged.execute { paged.setResult(FlyAway.get(context, "/items", params, Pages(), "Items.get")) }
        await { loaded.takeIf { it.size == 2 } }
        // Makes up to three more calls, stopping once onLoadedAllItems has fired.
        repeat(3) { if (!all) more(paged, callback) }
        assert(all)
        assertEquals((0..4).map { "i$it" }, loaded)
        // Reads each request's limit and offset, showing that the offset grew by the limit on
        // every page.
        assertEquals(listOf("2/0", "2/2", "2/4"), (1..3).map {
            server.takeRequest().requestUrl!!.run { queryParameter("limit") + "/" + queryParameter("offset") }
        })
    }

    @Test
    fun pagedResultPagesWithLimitAndOffsetUntilAllItemsAreLoaded() = pageThrough { paged, _ -> paged.getMore() }

    @Test
    fun getMoreWithTheCallersCallbackStillAdvancesThePage() = pageThrough { paged, own -> paged.getMore(own) }
}
