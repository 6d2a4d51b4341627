/*
 * Checks that project settings are fetched from /sso/settings/configs/<name> and written into the
 * object the caller passes in, which is also what the callback receives. A 404 leaves that object
 * as it was and still succeeds; a 200 body without a settings member fails with
 * InvalidJsonFormatException.
 */
package com.cyrizo.commons.library.models

import com.cyrizo.commons.library.api.results.Got
import com.cyrizo.commons.library.api.results.Named
import com.cyrizo.commons.library.exceptions.InvalidJsonFormatException
import com.cyrizo.testing.SdkTest
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ProjectTest : SdkTest() {

    @Test
    fun settingsFillTheGivenObjectOrLeaveItOn404() {
        configureGateway()
        // Each call gets a fresh Named with name "before", so a kept name shows the object was not
        // filled.
        fun settings(code: Int, body: String, call: (Named, Got<Named?>) -> Unit): Pair<Named, Any> {
            server.enqueue(MockResponse().setResponseCode(code).setBody(body))
            val named = Named("before")
            val got = Got<Named?>()
            call(named, got)
            return named to await { got.done }
        }
        val (filled, result) = settings(200, "{\"settings\":{\"name\":\"x\"}}") { n, g -> Project.getProjectSettings(context, n, g) }
        assertSame(filled, result)
        assertEquals("x", filled.name)
        assertEquals("/sso/settings/configs/project-settings", server.takeRequest().path)

        val (kept, same) = settings(404, "") { n, g -> Project.getSettings("app", context, n, g) }
        assertSame(kept, same)
        assertEquals("before", kept.name)
        assertEquals("/sso/settings/configs/app", server.takeRequest().path)
        assertTrue(settings(200, "{}") { n, g -> Project.getSettings("app", context, n, g) }.second is InvalidJsonFormatException)
    }
}
