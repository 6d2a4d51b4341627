/*
 * Checks the preferences API against the scripted gateway: each put sends its value as JSON with
 * PUT /kernel/userpref/<key>, each get issues a GET there and parses the reply, and remove and
 * clear send DELETE. A 404 on a get gives the caller's default, or an empty list. A 404 on a put
 * falls back to a POST to the same path and then to a POST of {"data":{key:value}} to
 * /kernel/userpref. run scripts the replies, waits for the outcome and returns one request line
 * per reply.
 */
package com.cyrizo.internal.models.preferences

import com.cyrizo.commons.library.api.results.Got
import com.cyrizo.commons.library.api.results.Named
import com.cyrizo.commons.library.exceptions.NetworkResponseException
import com.cyrizo.commons.library.exceptions.NotFoundException
import com.cyrizo.testing.SdkTest
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class PreferencesTest : SdkTest() {
    private lateinit var prefs: CyrizoPreferences

    @Before
    fun connect() {
        configureGateway()
        prefs = CyrizoPreferences(context)
    }

    /** Runs [call] against scripted [codes]/[bodies], gives the outcome and "METHOD path body" of each request. */
    private fun <T> run(vararg replies: Pair<Int, String>, call: (Got<T>) -> Unit): Pair<Any, List<String>> {
        // Replies are served in order, one per request; run takes exactly as many requests as
        // replies, so the returned list also fixes how many calls were made.
        replies.forEach { server.enqueue(MockResponse().setResponseCode(it.first).setBody(it.second)) }
        val got = Got<T>()
        call(got)
        val outcome = await { got.done }
        // trim drops the trailing space left when a GET or DELETE has no body.
        return outcome to replies.map { server.takeRequest().run { "$method $path ${body.readUtf8()}".trim() } }
    }

    private val ok = 200 to ""

    @Test
    fun putAndGetEachType() {
        assertEquals("ok" to listOf("PUT /kernel/userpref/b true"), run<Unit>(ok) { prefs.putBoolean("b", true, it) })
        assertEquals(listOf("PUT /kernel/userpref/i 5"), run<Unit>(ok) { prefs.putInt("i", 5, it) }.second)
        // 2^40 = 1099511627776 is beyond Int, so this shows the value is sent whole as a long.
        assertEquals(listOf("PUT /kernel/userpref/l 1099511627776"), run<Unit>(ok) { prefs.putLong("l", 1L shl 40, it) }.second)
        assertEquals(listOf("PUT /kernel/userpref/d 1.5"), run<Unit>(ok) { prefs.putDouble("d", 1.5, it) }.second)
        // The string is trimmed before sending: " a b\n" goes out as the JSON string "a b".
        assertEquals(listOf("PUT /kernel/userpref/s \"a b\""), run<Unit>(ok) { prefs.putString("s", " a b\n", it) }.second)
        // Inner quotes are escaped as JSON requires.
        assertEquals(listOf("PUT /kernel/userpref/q \"say \\\"hi\\\"\""), run<Unit>(ok) { prefs.putString("q", "say \"hi\"", it) }.second)
        assertEquals(listOf("PUT /kernel/userpref/o {\"name\":\"x\"}"), run<Unit>(ok) { prefs.putObject("o", Named("x"), it) }.second)
        assertEquals(listOf("PUT /kernel/userpref/bl [true,false]"), run<Unit>(ok) { prefs.putBooleanList("bl", arrayListOf(true, false), it) }.second)
        assertEquals(listOf("PUT /kernel/userpref/il [1,2]"), run<Unit>(ok) { prefs.putIntList("il", arrayListOf(1, 2), it) }.second)
        assertEquals(listOf("PUT /kernel/userpref/ll [3]"), run<Unit>(ok) { prefs.putLongList("ll", arrayListOf(3L), it) }.second)
        assertEquals(listOf("PUT /kernel/userpref/dl [2.5]"), run<Unit>(ok) { prefs.putDoubleList("dl", arrayListOf(2.5), it) }.second)
        assertEquals(listOf("PUT /kernel/userpref/sl [\"a\"]"), run<Unit>(ok) { prefs.putStringList("sl", arrayListOf("a"), it) }.second)
        assertEquals(listOf("PUT /kernel/userpref/ol [{\"name\":\"x\"}]"), run<Unit>(ok) { prefs.putObjectList("ol", arrayListOf(Named("x")), it) }.second)

        // Each type is read back with its own getter from the body given; on a 200 the returned
        // value is the parsed body, not the default passed in.
        assertEquals(true to listOf("GET /kernel/userpref/b"), run<Boolean>(200 to "true") { prefs.getBoolean("b", false, it) })
        assertEquals(5, run<Int>(200 to "5") { prefs.getInt("i", 0, it) }.first)
        assertEquals(1L shl 40, run<Long>(200 to "1099511627776") { prefs.getLong("l", 0, it) }.first)
        assertEquals(1.5, run<Double>(200 to "1.5") { prefs.getDouble("d", 0.0, it) }.first)
        // A plain, unquoted body comes back as the string itself.
        assertEquals("a b", run<String>(200 to "a b") { prefs.getString("s", "", it) }.first)
        assertEquals("x", (run<Named>(200 to "{\"name\":\"x\"}") { prefs.getObject("o", Named::class.java, it) }.first as Named).name)
        assertEquals(listOf(true, false), run<ArrayList<Boolean>>(200 to "[true,false]") { prefs.getBooleanList("bl", it) }.first)
        assertEquals(listOf(1, 2), run<ArrayList<Int>>(200 to "[1,2]") { prefs.getIntList("il", it) }.first)
        assertEquals(listOf(3L), run<ArrayList<Long>>(200 to "[3]") { prefs.getLongList("ll", it) }.first)
        // The integer 2 in the body is read as 2.0.
        assertEquals(listOf(2.0, 2.5), run<ArrayList<Double>>(200 to "[2,2.5]") { prefs.getDoubleList("dl", it) }.first)
        assertEquals(listOf("a"), run<ArrayList<String>>(200 to "[\"a\"]") { prefs.getStringList("sl", it) }.first)
        assertEquals(listOf("x"), (run<ArrayList<Named>>(200 to "[{\"name\":\"x\"}]") { prefs.getObjectList("ol", Named::class.java, it) }.first as List<*>).map { (it as Named).name })
    }

    @Test
    fun missingKeyGivesTheDefault() {
        val missing = 404 to ""
        assertEquals(7, run<Int>(missing) { prefs.getInt("x", 7, it) }.first)
        assertEquals("d", run<String>(missing) { prefs.getString("x", "d", it) }.first)
        assertEquals(emptyList<String>(), run<ArrayList<String>>(missing) { prefs.getStringList("x", it) }.first)
        assertEquals(emptyList<Named>(), run<ArrayList<Named>>(missing) { prefs.getObjectList("x", Named::class.java, it) }.first)
        // getObject takes no default, so a missing key fails with NotFoundException instead.
        assertTrue(run<Named>(missing) { prefs.getObject("x", Named::class.java, it) }.first is NotFoundException)
        // Only a 404 means missing: a 500 fails rather than giving the default.
        assertTrue(run<Int>(500 to "") { prefs.getInt("x", 7, it) }.first is NetworkResponseException)
    }

    @Test
    fun putFallsBackToPostThenToCreateUnderData() {
        // PUT gives 404, then a POST to the key gives 404, then a POST to the collection carries
        // the value nested under data; the 201 ends the chain with ok.
        assertEquals("ok" to listOf("PUT /kernel/userpref/age 42", "POST /kernel/userpref/age 42",
            "POST /kernel/userpref {\"data\":{\"age\":42}}"),
            run<Unit>(404 to "", 404 to "", 201 to "") { prefs.putInt("age", 42, it) })
        assertEquals(listOf("PUT /kernel/userpref/s \"hi\"", "POST /kernel/userpref/s \"hi\"",
            "POST /kernel/userpref {\"data\":{\"s\":\"hi\"}}"),
            run<Unit>(404 to "", 404 to "", 201 to "") { prefs.putString("s", "hi", it) }.second)
        // Here the POST to the key answers 201 and the put succeeds after two requests.
        assertEquals("ok" to listOf("PUT /kernel/userpref/sl [\"a\"]", "POST /kernel/userpref/sl [\"a\"]"),
            run<Unit>(404 to "", 201 to "") { prefs.putStringList("sl", arrayListOf("a"), it) })
        assertEquals(listOf("PUT /kernel/userpref/sl [\"a\"]", "POST /kernel/userpref/sl [\"a\"]",
            "POST /kernel/userpref {\"data\":{\"sl\":[\"a\"]}}"),
            run<Unit>(404 to "", 404 to "", 201 to "") { prefs.putStringList("sl", arrayListOf("a"), it) }.second)
        assertTrue(run<Unit>(500 to "") { prefs.putInt("age", 42, it) }.first is NetworkResponseException)
    }

    @Test
    fun removeAndClear() {
        assertEquals("ok" to listOf("DELETE /kernel/userpref/k"), run<Unit>(ok) { prefs.remove("k", it) })
        // Removing a key the server does not have (404) still succeeds.
        assertEquals("ok", run<Unit>(404 to "") { prefs.remove("k", it) }.first)
        assertEquals("ok" to listOf("DELETE /kernel/userpref"), run<Unit>(ok) { prefs.clear(it) })
        assertTrue(run<Unit>(500 to "") { prefs.clear(it) }.first is NetworkResponseException)
    }
}
