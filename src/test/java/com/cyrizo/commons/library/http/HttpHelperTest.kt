/*
 * Checks that a client set with resetClient carries later SDK requests. An interceptor records
 * each path while the project settings are fetched, and the previous client is restored
 * afterwards.
 */
package com.cyrizo.commons.library.http

import com.cyrizo.commons.library.api.results.Got
import com.cyrizo.commons.library.api.results.Named
import com.cyrizo.commons.library.models.Project
import com.cyrizo.testing.SdkTest
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Test

class HttpHelperTest : SdkTest() {

    @Test
    fun laterRequestsGoThroughTheAppsClient() {
        configureGateway()
        server.enqueue(MockResponse().setBody("{\"settings\":{\"name\":\"x\"}}"))
        val seen = mutableListOf<String>()
        // Kept so the finally block can restore it, leaving later tests on the usual client.
        val before = HttpHelper.getClient().client
        HttpHelper.getClient().resetClient(OkHttpClient.Builder()
            .addInterceptor { chain -> seen += chain.request().url().encodedPath(); chain.proceed(chain.request()) }
            .build())
        try {
            val got = Got<Named?>()
            Project.getProjectSettings(context, Named(), got)
            await { got.done }
        } finally {
            HttpHelper.getClient().resetClient(before)
        }
        assertEquals(listOf("/sso/settings/configs/project-settings"), seen)
    }
}
