/*
 * Checks a favourites list kept in the local database per key and mirrored to the gateway by a PUT
 * of the whole list to /kernel/userpref/<key>. A change that leaves the list as it was sends
 * nothing and still succeeds; a failed PUT puts the local rows back as they were. send asserts how
 * many requests each call made, and local reads the rows without any request.
 */
package com.cyrizo.internal.models.preferences

import com.cyrizo.commons.library.api.results.Got
import com.cyrizo.commons.library.exceptions.NetworkResponseException
import com.cyrizo.testing.SdkTest
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class FavouriteTest : SdkTest() {
    private lateinit var fav: CyrizoFavourite

    @Before
    fun connect() {
        configureGateway()
        fav = CyrizoFavourite(context)
    }

    /** Runs [call] with [code] scripted (none: no request expected); gives the outcome and the body sent. */
    private fun send(code: Int?, call: (Got<Unit>) -> Unit): Pair<Any, String?> {
        code?.let { server.enqueue(MockResponse().setResponseCode(it)) }
        val before = server.requestCount
        val got = Got<Unit>()
        call(got)
        val outcome = await { got.done }
        // One request for a scripted code, none for null: a call that should not reach the server
        // fails here if it does.
        assertEquals(if (code == null) before else before + 1, server.requestCount)
        return outcome to code?.let { server.takeRequest().run { "$method $path ${body.readUtf8()}" } }
    }

    private fun local(): Any = Got<List<String>>().also { fav.getFromDB("fav", it) }.let { g -> await { g.done } }

    @Test
    fun addManyRemoveAndReadBackAgreeWithTheServer() {
        assertEquals("ok" to "PUT /kernel/userpref/fav [\"a\"]", send(200) { fav.add("fav", "a", it) })
        assertEquals("ok" to null, send(null) { fav.add("fav", "a", it) })
        assertEquals("ok" to "PUT /kernel/userpref/fav [\"a\",\"b\"]", send(200) { fav.add("fav", listOf("a", "b"), it, false) })
        assertEquals("ok" to null, send(null) { fav.add("fav", listOf("b"), it, false) })
        // With true the list is sent although adding b changes nothing; b is not stored twice.
        assertEquals("ok" to "PUT /kernel/userpref/fav [\"a\",\"b\"]", send(200) { fav.add("fav", listOf("b"), it, true) })
        assertEquals("ok" to "PUT /kernel/userpref/fav [\"b\"]", send(200) { fav.remove("fav", "a", it) })
        assertEquals("ok" to null, send(null) { fav.remove("fav", "a", it) })
        assertEquals(listOf("b"), local())
        assertEquals("ok" to "PUT /kernel/userpref/fav []", send(200) { fav.clear("fav", it) })
        assertEquals(emptyList<String>(), local())
    }

    @Test
    fun failedSendRollsTheLocalRowsBack() {
        send(200) { fav.add("fav", "a", it) }
        assertTrue(send(500) { fav.add("fav", listOf("b", "c"), it, false) }.first is NetworkResponseException)
        assertEquals(listOf("a"), local())
        assertTrue(send(500) { fav.remove("fav", "a", it) }.first is NetworkResponseException)
        assertEquals(listOf("a"), local())

        // Passing null, and null callbacks below, leaves no outcome to wait on, so each round
        // waits for the request and then polls the local rows until the rollback shows.
        val quiet = CyrizoFavourite(context, null)
        for (call in listOf({ quiet.add("fav", "b", null) }, { quiet.remove("fav", "a", null) })) {
            server.enqueue(MockResponse().setResponseCode(500))
            call()
            server.takeRequest()
            await { local().takeIf { it == listOf("a") } }
        }
    }
}
