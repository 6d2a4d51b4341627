/*
 * Walks one user through the SDK's public calls in order and prints each outcome instead of
 * asserting it, so one failed step does not stop the rest. Every SDK call answers through a
 * callback; done and value turn those callbacks into a string and keep the test thread pumping the
 * main looper until it arrives. Unlike SdkTest subclasses, it sets up WorkManager itself and
 * resets no process state afterwards.
 */
package com.cyrizo.example

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.cyrizo.commons.library.api.CyrizoConfiguration
import com.cyrizo.commons.library.api.CyrizoManager
import com.cyrizo.commons.library.api.idps.OAuthIDP
import com.cyrizo.commons.library.api.results.callbacks.BasicResultCallback
import com.cyrizo.commons.library.api.results.callbacks.ObjectResultCallback
import com.cyrizo.commons.library.exceptions.CyrizoException
import com.cyrizo.internal.models.preferences.CyrizoPreferences
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The library's example: signs a user in against the gateway given by -Dgateway=URL (the
 * stand-in, stubs/gateway/gateway.py), writes and reads a preference, opts out and in, signs out.
 * Run: mvn -B -o test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false -Dgateway=http://127.0.0.1:8080
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        // The host app's part: its Application context, and WorkManager initialised.
        val context: Context = ApplicationProvider.getApplicationContext()
        // SynchronousExecutor runs enqueued work on the thread that enqueues it, so background
        // jobs finish inside the call that starts them.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        // Without -Dgateway, error throws IllegalStateException with this message before the SDK
        // is touched.
        val gateway = System.getProperty("gateway") ?: error("give the gateway URL: -Dgateway=http://127.0.0.1:8080")

        CyrizoManager.configure(
            CyrizoConfiguration.Builder(context).setProjectId("example-project").setGateWayUrl(gateway).build(), context
        )
        val manager = CyrizoManager.Builder(context).setAccount(OAuthIDP("google", "example-access-token")).build()
        println("configure: gateway $gateway")

        // getActiveUser is read after connect has answered; if there is no active user, the safe
        // call prints null for the id.
        println("connect: " + done { manager.connect(it) } + ", user id " + manager.getActiveUser(context)?.id)

        val preferences = CyrizoPreferences(context)
        println("putString(color, blue): " + done { preferences.putString("color", "blue", it) })
        println("getString(color): " + value<String> { preferences.getString("color", "none", it) })

        println("optOut: " + done { manager.optOut(it) } + ", opted in " + manager.getActiveUser(context)?.isOptedIn)
        println("optIn: " + done { manager.optIn(it) } + ", opted in " + manager.getActiveUser(context)?.isOptedIn)

        println("disconnect: " + done { manager.disconnect(it) } + ", connected " + CyrizoManager.isConnected(context))
    }

    /** Starts a call that reports to a BasicResultCallback; "ok" or the failure. */
    private fun done(call: (BasicResultCallback) -> Unit): String = value { result ->
        call(object : BasicResultCallback {
            // Maps the no-value success to "ok" so both callback kinds share value's waiting loop.
            override fun onSuccess() = result.onSuccess("ok")
            override fun onException(exception: CyrizoException) = result.onException(exception)
        })
    }

    /** Starts a call that reports to an ObjectResultCallback and runs the app's main looper until it has. */
    private fun <T> value(call: (ObjectResultCallback<T>) -> Unit): String {
        var outcome: String? = null
        call(object : ObjectResultCallback<T> {
            override fun onSuccess(item: T) { outcome = item.toString() }
            override fun onException(exception: CyrizoException) { outcome = "failed: $exception" }
        })
        // A 30 s deadline; unlike SdkTest.await, running out gives a text rather than throwing, so
        // the remaining steps still print.
        val end = System.currentTimeMillis() + 30_000
        while (outcome == null && System.currentTimeMillis() < end) {
            // Robolectric runs the main looper on the test thread, so idle() delivers callbacks
            // posted there; the sleep lets worker threads progress between rounds.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return outcome ?: "no answer in 30 s"
    }
}
