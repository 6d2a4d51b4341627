/*
 * Drives the Device model's gateway calls against the scripted server and checks the request line
 * and JSON each one sends. send scripts one reply, starts the call with a Got, and waits for its
 * outcome on the main looper. It then pairs that outcome with the request the server recorded. The
 * association calls take the device id from the active user stored in the database, so signIn must
 * run first; without it they fail before any request.
 */
package com.cyrizo.commons.library.models

import com.cyrizo.commons.library.api.results.Got
import com.cyrizo.commons.library.exceptions.NetworkResponseException
import com.cyrizo.commons.library.exceptions.NoDeviceIDSetException
import com.cyrizo.internal.db.CommonsDatabase
import com.cyrizo.testing.SdkTest
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import kotlin.concurrent.thread

class DeviceTest : SdkTest() {

    @Before
    fun configure() {
        configureGateway()
    }

    /**
     * Writes the user on a separate thread and joins it, so the row exists before the next call
     * reads it.
     */
    private fun signIn() = thread {
        CommonsDatabase.getDatabase(context).userDao().insert(User().apply { id = "u"; deviceID = "dev-1"; isActive = true })
    }.join()

    /**
     * A null code scripts no reply and takes no request, for calls expected to fail before
     * reaching the network; the second value is then null.
     */
    private fun send(code: Int?, call: (Got<Unit>) -> Unit): Pair<Any, String?> {
        code?.let { server.enqueue(MockResponse().setResponseCode(it)) }
        val got = Got<Unit>()
        call(got)
        val outcome = await { got.done }
        // trim drops the trailing space left by an empty body, as for the DELETE below.
        return outcome to code?.let { server.takeRequest().run { "$method $path ${body.readUtf8()}".trim() } }
    }

    @Test
    fun updateAnonymizeAndAssociationsUseTheActiveUsersDevice() {
        signIn()
        val device = Device("make", "model", "35")
        assertEquals("ok" to "PUT /sso/devices {\"make\":\"make\",\"model\":\"model\",\"osVersion\":\"35\",\"name\":\"make-model\"}",
            send(200) { device.update(context, it) })
        val undisclosed = "\"undisclosed\""
        assertEquals("ok" to "PUT /sso/devices {\"make\":$undisclosed,\"model\":$undisclosed,\"osVersion\":$undisclosed,\"name\":$undisclosed}",
            send(200) { device.anonymize(context, it) })
        assertEquals("ok" to "POST /sso/devices/dev-1/associations {\"deviceIdentifier\":\"other\"}",
            send(201) { device.addAssociation(context, "other", it) })
        assertEquals("ok" to "DELETE /sso/devices/dev-1/associations/other", send(200) { device.deleteAssociation(context, "other", it) })
    }

    @Test
    fun missingDeviceOrAssociationAndFailures() {
        val device = Device()
        assertTrue(send(null) { device.addAssociation(context, "other", it) }.first is NoDeviceIDSetException)
        assertTrue(send(null) { device.deleteAssociation(context, "other", it) }.first is NoDeviceIDSetException)
        assertEquals(0, server.requestCount)
        signIn()
        // A 404 fails an add but counts as done for a delete.
        assertTrue(send(404) { device.addAssociation(context, "other", it) }.first is NoDeviceIDSetException)
        assertEquals("ok", send(404) { device.deleteAssociation(context, "other", it) }.first)
        assertTrue(send(500) { device.update(context, it) }.first is NetworkResponseException)
        assertTrue(send(500) { device.addAssociation(context, "other", it) }.first is NetworkResponseException)
    }
}
