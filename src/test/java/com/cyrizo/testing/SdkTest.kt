/*
 * Gives each test an Application context, a set-up WorkManager and a fresh MockWebServer. After
 * each test it puts the SDK's process-wide singletons and the database instance back to empty.
 * JUnit runs these superclass @Before and @After methods around the subclass's own, so a subclass
 * @Before can already call configureGateway. await is how tests wait for the SDK's callbacks.
 */
package com.cyrizo.testing

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.cyrizo.commons.library.SharedElementsFactory
import com.cyrizo.commons.library.api.CyrizoConfiguration
import com.cyrizo.commons.library.api.CyrizoManager
import com.cyrizo.commons.library.api.FlyJWT
import com.cyrizo.commons.library.api.ScopeOfficer
import com.cyrizo.internal.db.CommonsDatabase
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Base of the tests: the host app's part (an Application context, WorkManager initialised), a
 * scripted gateway on this machine, and the SDK's process-wide state reset between tests.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTest {
    protected lateinit var context: Context
    protected lateinit var server: MockWebServer

    @Before
    fun startHost() {
        context = ApplicationProvider.getApplicationContext()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        // A new server per test starts on a free port, so scripted replies and request counts
        // never carry over.
        server = MockWebServer()
        server.start()
    }

    @After
    fun resetProcessState() {
        server.shutdown()
        ScopeOfficer.clearScopes()
        SharedElementsFactory.get(context, false, true)
        SharedElementsFactory.savedInstance = null
        FlyJWT.savedInstance = null
        CyrizoConfiguration.Builder(context).setProjectId("").setGateWayUrl("")
        // Reflection closes the private static database instance and clears it, so the next test's
        // getDatabase opens a new one instead of reusing this test's.
        CommonsDatabase::class.java.getDeclaredField("instance").apply {
            isAccessible = true
            (get(null) as CommonsDatabase?)?.close()
            set(null, null)
        }
    }

    /** Points the SDK at the scripted gateway, with project id "p". */
    protected fun configureGateway() = CyrizoManager.configure(
        CyrizoConfiguration.Builder(context).setProjectId("p").setGateWayUrl(gatewayUrl()).build(), context
    )

    /** The scripted gateway's base URL, without a trailing slash. */
    protected fun gatewayUrl(): String = server.url("/").toString().trimEnd('/')

    /** Runs the main looper until [value] gives non-null, as the app's main thread would. */
    protected fun <T> await(timeoutMs: Long = 10_000, value: () -> T?): T {
        // value is checked after each idle, so a callback posted to the main looper is seen in the
        // same round; after timeoutMs (10 s by default) it throws AssertionError.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("Timed out waiting")
    }
}
