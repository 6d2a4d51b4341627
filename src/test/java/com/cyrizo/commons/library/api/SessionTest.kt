/*
 * Drives CyrizoManager sessions against the mock gateway. It covers connecting through each IDP
 * type, refusing a second connect while a token is valid, disconnecting with flush and push-token
 * deletion, opting out and in, and reporting customer status. It also covers scope lifecycle
 * callbacks, token refresh on 401, CyrizoIDP emails, configuration from an asset file, and the
 * mapping from HTTP codes to Result status. Each test queues mock responses in the order the SDK
 * makes its requests, then reads the recorded requests back in that order with take.
 */
package com.cyrizo.commons.library.api

import android.content.Context
import android.os.Parcel
import android.content.ContextWrapper
import android.content.res.AssetManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.cyrizo.commons.library.SharedElementsFactory
import com.cyrizo.commons.library.analytics.Analytics
import com.cyrizo.commons.library.api.idps.APIKeyIDP
import com.cyrizo.commons.library.api.idps.AnonymousIDP
import com.cyrizo.commons.library.api.idps.CyrizoIDP
import com.cyrizo.commons.library.api.idps.IDP
import com.cyrizo.commons.library.api.idps.JwtIDP
import com.cyrizo.commons.library.api.idps.JwtLoginIDP
import com.cyrizo.commons.library.api.idps.OAuthIDP
import com.cyrizo.commons.library.api.idps.OpenIDConnectIDP
import com.cyrizo.commons.library.api.idps.SignedIDP
import com.cyrizo.commons.library.api.results.callbacks.BasicResultCallback
import com.cyrizo.commons.library.api.results.callbacks.ObjectResultCallback
import com.cyrizo.commons.library.exceptions.*
import com.cyrizo.commons.library.http.HttpDefaultClass
import com.cyrizo.commons.library.http.RequestStatus
import com.cyrizo.commons.library.models.CtxData
import com.cyrizo.commons.library.models.User
import com.cyrizo.internal.db.CommonsDatabase
import com.cyrizo.internal.db.models.CachingEntry
import com.cyrizo.internal.db.models.Preference
import com.cyrizo.testing.SdkTest
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import java.io.File
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** A JWT whose payload carries [id] and [exp] (epoch seconds), as the gateway issues it. */
fun jwt(id: String, exp: Long = System.currentTimeMillis() / 1000 + 3600): String {
    // base64url without padding, the form Jwt.decodeJWTToken decodes.
    val enc = { s: String -> Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray()) }
    // Jwt decodes only the middle part, so only the payload's userID and exp matter.
    return enc("{\"alg\":\"none\"}") + "." + enc("{\"userID\":\"$id\",\"exp\":$exp}") + ".sig"
}

/** Runs [block] off the main thread, as every caller of the database does. */
fun <T> db(context: Context, block: (CommonsDatabase) -> T): T =
    Executors.newSingleThreadExecutor().submit<T> { block(CommonsDatabase.getDatabase(context)) }.get()

/**
 * Records every scope callback as a string, in order. The copy-on-write list lets callbacks on
 * other threads append while the test reads.
 */
class Recorder(name: String = "rec") : CyrizoScope(name) {
    val events = CopyOnWriteArrayList<String>()
    override fun onStart(authState: ScopeAuthState) { events += "start:$authState" }
    override fun onStop() { events += "stop" }
    override fun onConnected(context: Context, user: User) { events += "connected:${user.id}" }
    override fun onDisconnected(context: Context) { events += "disconnected" }
    override fun onOptedStateChange(context: Context, optedState: Boolean) { events += "opted:$optedState" }
    override fun onFailedToConnect() { events += "failed" }
    override fun onConnecting() { events += "connecting" }
}

class SessionTest : SdkTest() {

    /**
     * The test gateway is configured only for the test's own context. A wrapping context, as in
     * the asset test, brings its own configuration.
     */
    private fun manager(idp: IDP? = null, ctx: Context = context): CyrizoManager {
        if (ctx === context) configureGateway()
        val manager = CyrizoManager.Builder(ctx).setAccount(idp).build()
        // CommonScope stores the installation id on the main looper; let it run before any session exists.
        await { SharedElementsFactory.get(context).getUniqueDeviceId().ifBlank { null } }
        return manager
    }

    /**
     * Builds a login answer whose fields tell users apart: deviceID d-<id> and customerID c-<id>.
     * optedIn goes out as isActive, and the token rides in the X-Authorization header.
     */
    private fun user(id: String, optedIn: Boolean = true, token: String = jwt(id)) = MockResponse()
        .setBody("{\"id\":\"$id\",\"deviceID\":\"d-$id\",\"email\":\"$id@x.io\",\"isActive\":$optedIn,\"customerID\":\"c-$id\"}")
        .addHeader("X-Authorization", token)

    /**
     * A success answer with an empty JSON object as body.
     */
    private fun ok() = MockResponse().setBody("{}")

    /** "ok" or the exception the call reported. */
    private fun basic(start: (BasicResultCallback) -> Unit): Any {
        // Set by whichever callback fires; the helper returns it once await sees it set.
        var out: Any? = null
        start(object : BasicResultCallback {
            override fun onSuccess() { out = "ok" }
            override fun onException(exception: CyrizoException) { out = exception }
        })
        return await { out }
    }

    private fun status(start: (ObjectResultCallback<CustomerStatus>) -> Unit): Any {
        var out: Any? = null
        start(object : ObjectResultCallback<CustomerStatus> {
            override fun onSuccess(item: CustomerStatus) { out = item }
            override fun onException(exception: CyrizoException) { out = exception }
        })
        return await { out }
    }

    private fun shared() = SharedElementsFactory.get(context)
    private fun activeUser() = db(context) { it.userDao().getActiveUser() }
    /**
     * Parses a JSON object into a map, so bodies compare by content regardless of key order or
     * spacing.
     */
    private fun json(s: String) = JSONObject(s).let { o -> o.keys().asSequence().associateWith { o.get(it) } }
    /**
     * Waits up to 10 seconds for the next recorded request; the !! fails the test when none
     * arrived.
     */
    private fun take(): RecordedRequest = server.takeRequest(10, TimeUnit.SECONDS)!!

    @Test
    fun connectThroughEveryIdpStoresTheSessionAndTellsTheScopes() {
        val manager = manager()
        val scope = Recorder().also { CyrizoManager.addScope(it, context) }
        // APIKeyIDP sends its key and email as standard base64 of a JSON object in accessToken,
        // checked in the table below.
        val apiKeyToken = Base64.getEncoder().encodeToString("{\"apikey\":\"k\",\"email\":\"a@x.io\"}".toByteArray())
        // IDP to its request: path, body (null: empty), header checked
        val cases = listOf(
            Triple(OAuthIDP("google", "tok", "cid"), "/sso/auth/oauth", "{\"provider\":\"google\",\"accessToken\":\"tok\",\"clientID\":\"cid\",\"projectId\":\"p\"}"),
            Triple(OpenIDConnectIDP("idt"), "/sso/auth/oidc", "{\"provider\":\"oidc\",\"idToken\":\"idt\",\"projectId\":\"p\"}"),
            Triple(JwtLoginIDP("cj"), "/sso/auth/jwtlogin/sessions", null),
            Triple(CyrizoIDP("a@x.io", "pw", "A", "B"), "/sso/auth/authenticate", "{\"email\":\"a@x.io\",\"password\":\"pw\",\"firstName\":\"A\",\"lastName\":\"B\"}"),
            Triple(AnonymousIDP(), "/sso/auth/anonymous", "{\"projectId\":\"p\"}"),
            Triple(APIKeyIDP("k", "a@x.io"), "/sso/auth/oauth", "{\"projectId\":\"p\",\"provider\":\"apikey\",\"accessToken\":\"$apiKeyToken\"}"),
            Triple(SignedIDP("at", "sig"), "/sso/auth/signedLogin", "{\"accessToken\":\"at\",\"signature\":\"sig\"}"),
            Triple(JwtIDP("client-jwt"), "/sso/devices/xuseragent", null),
        )
        // Each round connects as u0, u1 and so on with its own token, so the checks show the
        // session moved to the new user.
        cases.forEachIndexed { i, (idp, path, body) ->
            val (id, token) = "u$i".let { it to jwt(it) }
            // JwtIDP makes two requests: the device call, answered by ok(), then GET /sso/auth/me,
            // answered by the user.
            if (idp is JwtIDP) server.enqueue(ok())
            server.enqueue(user(id, token = token))
            assertEquals("ok", basic { manager.connect(idp, it) })
            val request = take()
            assertEquals("POST $path", "${request.method} ${request.path}")
            // A null expected body means the request must have been sent with an empty body.
            assertEquals(body?.let { json(it) }, request.body.readUtf8().ifEmpty { null }?.let { json(it) })
            when (idp) {
                is JwtLoginIDP -> assertEquals("Bearer cj", request.getHeader("Authorization"))
                is JwtIDP -> {
                    assertEquals("client-jwt", request.getHeader("X-Authorization"))
                    assertEquals("GET /sso/auth/me", take().let { "${it.method} ${it.path}" })
                }
            }
            // The saved session token is the X-Authorization header of the user answer, not a
            // field of its body.
            assertEquals(token, shared().getSavedJWTToken())
            assertEquals(id, activeUser()!!.id)
            assertEquals(id, manager.getActiveUser(context)!!.id)
            assertEquals(listOf("connecting", "connected:$id"), scope.events.takeLast(2))
            shared().setJWTToken("") // ends the session locally so the next IDP may connect
        }
        // A successful connect also schedules the metered analytics work.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork(Analytics.TAG_METERED_WORK).get()
        assertTrue(work.any { it.state == WorkInfo.State.ENQUEUED })
    }

    @Test
    fun connectOverloadsMissingIdpAndRefusalWhileConnected() {
        val manager = manager()
        // With no IDP on the builder or in the call, connect reports an exception naming the IDP
        // and sends nothing.
        val missing = basic { manager.connect(it) }
        assertTrue((missing as CyrizoException).message!!.contains("IDP"))

        server.enqueue(user("u1"))
        // The customer id passed to connect replaces c-u1 from the response body.
        assertEquals("ok", basic { manager.connect(OAuthIDP("google", "t"), "cust-1", it) })
        assertEquals("cust-1", activeUser()!!.customerID)
        // A second connect while the token is still valid is refused locally; the request count of
        // 1 shows nothing was sent.
        val refused = basic { manager.connect(OAuthIDP("google", "t"), it) }
        assertTrue((refused as CyrizoException).message!!.contains("already"))
        assertEquals(1, server.requestCount)

        // An expired token does not block a new connect.
        shared().setJWTToken(jwt("u1", exp = 1))
        server.enqueue(user("u2"))
        // This overload also takes a device id, which replaces the stored unique device id. A null
        // customer id keeps the one from the response.
        assertEquals("ok", basic { manager.connect(OAuthIDP("google", "t"), null, "device-9", it) })
        assertEquals("device-9", shared().getUniqueDeviceId())
        assertEquals("c-u2", activeUser()!!.customerID)
        // The earlier user stays as a row but loses its active flag, so only u2 is active.
        assertEquals(listOf("u1" to false, "u2" to true), db(context) { d ->
            listOf("u1", "u2").map { it to d.userDao().getSingleById(it).isActive } })
    }

    @Test
    fun disconnectFlushesDeletesPushTokenAndClearsUnlessThePushCallFails() {
        val manager = manager(OAuthIDP("google", "t"))
        val scope = Recorder().also { CyrizoManager.addScope(it, context) }
        server.enqueue(user("u1"))
        assertEquals("ok", basic { manager.connect(it) })
        take()
        // A pending analytics row makes disconnect flush first, and its value goes out inside a
        // JSON array.
        db(context) { it.ctxDataDAO().insert(CtxData(timestamp = 1, value = "{\"e\":1}", pluginID = "x")) }

        // The flush succeeds and the push-token deletion fails, so disconnect reports that failure
        // and keeps the session and the user.
        server.enqueue(ok()); server.enqueue(MockResponse().setResponseCode(500))
        assertTrue(basic { manager.disconnect(it) } is NetworkResponseException)
        assertEquals("POST /context/ctxdata [{\"e\":1}]", take().let { "${it.method} ${it.path} ${it.body.readUtf8()}" })
        assertEquals("DELETE /push/token", take().let { "${it.method} ${it.path}" })
        assertTrue(CyrizoManager.isConnected(context))
        assertEquals("u1", activeUser()!!.id)

        server.enqueue(MockResponse().setResponseCode(500))
        // Passed true, disconnect completes despite another failed push call. The token, the
        // active user and the shared user are all cleared, and scopes hear disconnected.
        assertEquals("ok", basic { manager.disconnect(it, true) })
        assertFalse(CyrizoManager.isConnected(context))
        assertNull(activeUser())
        assertNull(shared().getUser())
        assertEquals("disconnected", scope.events.last())

        // Two answers: the login, then the push-token deletion of the following disconnect.
        server.enqueue(user("u2")); server.enqueue(ok())
        basic { manager.connect(it) }
        assertEquals("ok", basic { manager.disconnect(it) })
        assertEquals("deleted", shared().getPushTokenStatus())
        assertNull(activeUser())
        // Each disconnect is heard once, and connecting always comes before connected.
        assertEquals(listOf("disconnected", "connecting", "connected:u2", "disconnected"), scope.events.takeLast(4))
    }

    @Test
    fun optOutAndInKeepServerAndLocalUserInStep() {
        val manager = manager(OAuthIDP("google", "t"))
        val scope = Recorder().also { CyrizoManager.addScope(it, context) }
        server.enqueue(user("u1"))
        basic { manager.connect(it) }
        take()
        // Seeds one row in each local table that opting out must empty.
        db(context) {
            it.preferenceDAO().insert(Preference("k", "v"))
            it.cachingEntryDAO().insert(listOf(CachingEntry("key", "c1")))
            it.ctxDataDAO().insert(CtxData(timestamp = 1, value = "{}", pluginID = "x"))
        }
        // Reads the opt-in flag from both the database row and the shared copy, which must agree.
        val optedIn = { listOf(activeUser()!!.isOptedIn, shared().getUser()!!.isOptedIn) }

        server.enqueue(ok())
        assertEquals("ok", basic { manager.optOut(it) })
        // optOut posts isActive false to activationStatus; the body is compared as exact text.
        assertEquals("POST /sso/auth/activationStatus {\"isActive\":false}", take().let { "${it.method} ${it.path} ${it.body.readUtf8()}" })
        assertEquals(listOf(false, false), optedIn())
        assertEquals("opted:false", scope.events.last())
        // The tables are emptied asynchronously after the callback, hence the await.
        await { db(context) { d -> listOf(d.preferenceDAO().getIdsByKey("k"), d.cachingEntryDAO().getByKey("key"),
            d.ctxDataDAO().getAllByState(com.cyrizo.commons.library.models.State.PENDING)).all { it.isEmpty() }.takeIf { it } } }
        // A connected user who opted out reports CONNECTED_OPTED_OUT.
        assertEquals(CustomerStatus.CONNECTED_OPTED_OUT, status { manager.checkUserStatus(it) })

        server.enqueue(ok())
        assertEquals("ok", basic { manager.optIn(it) })
        assertEquals("{\"isActive\":true}", take().body.readUtf8())
        assertEquals(listOf(true, true), optedIn())
        assertEquals("opted:true", scope.events.last())

        // A failed optOut leaves both copies opted in, and the scope hears no change.
        server.enqueue(MockResponse().setResponseCode(500))
        assertTrue(basic { manager.optOut(it) } is NetworkResponseException)
        assertEquals(listOf(true, true), optedIn())
    }

    @Test
    fun sessionStatusGivesEveryCustomerStatus() {
        val manager = manager(OAuthIDP("google", "t"))
        assertFalse(CyrizoManager.isConnected(context))
        // Without a session, both lookups report NOT_CONNECTED, even when given a customer id.
        assertEquals(CustomerStatus.NOT_CONNECTED, status { manager.checkUserStatus(it) })
        assertEquals(CustomerStatus.NOT_CONNECTED, status { manager.checkCustomerIdStatus("c-u1", it) })

        // u1 arrives opted out through isActive false in the login body.
        server.enqueue(user("u1", optedIn = false))
        basic { manager.connect(it) }
        assertTrue(CyrizoManager.isConnected(context))
        assertEquals(CustomerStatus.CONNECTED_OPTED_OUT, status { manager.checkCustomerIdStatus("c-u1", it) })
        // Rows inserted directly are not flagged active, so these ids exercise the not-connected
        // statuses by customer id.
        db(context) { d ->
            d.userDao().insert(User().apply { id = "u2"; customerID = "c-u2"; isOptedIn = true })
            d.userDao().insert(User().apply { id = "u3"; customerID = "c-u3"; isOptedIn = false })
        }
        assertEquals(CustomerStatus.NOT_CONNECTED_OPTED_IN, status { manager.checkCustomerIdStatus("c-u2", it) })
        assertEquals(CustomerStatus.NOT_CONNECTED_OPTED_OUT, status { manager.checkCustomerIdStatus("c-u3", it) })
        // An unknown customer id falls back to NOT_CONNECTED.
        assertEquals(CustomerStatus.NOT_CONNECTED, status { manager.checkCustomerIdStatus("c-none", it) })

        val now = System.currentTimeMillis() / 1000
        // With a valid token for u2, whose row is opted in, the status is CONNECTED_OPTED_IN.
        shared().setJWTToken(jwt("u2"))
        assertEquals(CustomerStatus.CONNECTED_OPTED_IN, status { manager.checkUserStatus(it) })
        // An expiry at the current second is expired, as isConnected says.
        shared().setJWTToken(jwt("u2", exp = now))
        assertFalse(CyrizoManager.isConnected(context))
        // An expired token also makes getActiveUser return null.
        assertNull(manager.getActiveUser(context))
        assertEquals(CustomerStatus.CONNECTED_OPTED_IN_EXPIRED_TOKEN, status { manager.checkUserStatus(it) })
        shared().setJWTToken(jwt("u1", exp = now))
        // The expired-token statuses keep the opt-in state: u1 opted out gives
        // CONNECTED_OPTED_OUT_EXPIRED_TOKEN.
        assertEquals(CustomerStatus.CONNECTED_OPTED_OUT_EXPIRED_TOKEN, status { manager.checkCustomerIdStatus("c-u1", it) })
    }

    @Test
    fun scopesStartWithTheAuthStateAndStopWhenRemoved() {
        val manager = manager(OAuthIDP("google", "t"))
        // A scope added before any connect starts with DISCONNECTED.
        val first = Recorder("first").also { CyrizoManager.addScope(it, context) }
        assertTrue(CyrizoManager.isScopeExists("first"))
        server.enqueue(user("u1"))
        basic { manager.connect(it) }
        // Added while connected and opted in, this scope starts with CONNECTED_OPT_IN.
        val second = Recorder("second").also { CyrizoManager.addScope(it, context) }
        // Removing the scope calls its onStop, and it hears nothing afterwards.
        CyrizoManager.removeScope(first)
        assertFalse(CyrizoManager.isScopeExists("first"))
        // Together with the cleared token, the 500 lets connect start and then fail, which only
        // the second scope hears.
        server.enqueue(MockResponse().setResponseCode(500))
        shared().setJWTToken("")
        basic { manager.connect(it) }
        assertEquals(listOf("start:DISCONNECTED", "connecting", "connected:u1", "stop"), first.events)
        assertEquals(listOf("start:CONNECTED_OPT_IN", "connecting", "failed"), second.events)
    }

    @Test
    fun unauthorisedRefreshesTheJwtAndRetriesOrEndsTheSession() {
        val manager = manager(OAuthIDP("google", "t"))
        val scope = Recorder().also { CyrizoManager.addScope(it, context) }
        // Replacing the header part makes the saved token differ from the refreshed one, while the
        // payload still decodes as u1 with a valid expiry.
        server.enqueue(user("u1", token = "old." + jwt("u1").substringAfter('.')))
        basic { manager.connect(it) }
        take()
        val old = shared().getSavedJWTToken()
        val new = jwt("u1")
        // Queue order: a 401 for the first call, the new token in the refresh answer's header,
        // then success for the retry.
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(ok().addHeader("X-Authorization", new))
        server.enqueue(ok())
        assertEquals("ok", basic { manager.optIn(it) })
        // The refresh request carries the old token, and the retried call carries the new one.
        assertEquals(listOf("POST /sso/auth/activationStatus $old", "GET /sso/auth/refreshToken $old", "POST /sso/auth/activationStatus $new"),
            List(3) { take().let { "${it.method} ${it.path} ${it.getHeader("X-Authorization")}" } })
        assertEquals(new, shared().getSavedJWTToken())

        // A 401 on the call and another on the refresh end the session. NotConnectedException
        // reaches the callback, and the active user and token are then cleared.
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(MockResponse().setResponseCode(401))
        assertTrue(basic { manager.optIn(it) } is NotConnectedException)
        // The local cleanup runs after the callback, so it is awaited.
        await { (activeUser() == null && shared().getSavedJWTToken().isEmpty()).takeIf { it } }
        assertEquals("disconnected", scope.events.last())
    }

    @Test
    fun cyrizoIdpSendsConfirmationAndPasswordResetEmails() {
        // Handed over in a Parcel, as between activities; the confirmation flag survives it.
        val parcel = Parcel.obtain().apply { CyrizoIDP("a@x.io", "pw", null, null, true).writeToParcel(this, 0); setDataPosition(0) }
        // The confirmation flag makes connect follow the login with a confirmation email request.
        val manager = manager(CyrizoIDP.CREATOR.createFromParcel(parcel))
        // Four answers: the login, its confirmation email, then the two email calls made directly
        // below.
        server.enqueue(user("u1")); server.enqueue(ok()); server.enqueue(ok()); server.enqueue(ok())
        basic { manager.connect(it) }
        // Null first and last names are left out of the login body.
        assertEquals("{\"email\":\"a@x.io\",\"password\":\"pw\"}", take().body.readUtf8())
        // Email bodies are compared as exact text, including the spaces around the colon.
        assertEquals("/sso/auth/sendConfirmEmail {\"email\" : \"a@x.io\"}", take().let { "${it.path} ${it.body.readUtf8()}" })
        assertEquals("ok", basic { CyrizoIDP.requestNewPassword(context, "b@x.io", it) })
        assertEquals("POST /sso/auth/sendResetPasswordEmail {\"email\" : \"b@x.io\"}", take().let { "${it.method} ${it.path} ${it.body.readUtf8()}" })
        assertEquals("ok", basic { CyrizoIDP.sendConfirmationEmail(context, "c@x.io", it) })
        assertEquals("POST /sso/auth/sendConfirmEmail {\"email\" : \"c@x.io\"}", take().let { "${it.method} ${it.path} ${it.body.readUtf8()}" })
    }

    @Test
    fun configureFromTheAssetJsonReachesTheSignInBody() {
        // A temporary zip with an assets entry stands in for an application package, so
        // AssetManager can read the configuration file from it.
        val apk = File.createTempFile("app", ".apk")
        ZipOutputStream(apk.outputStream()).use {
            it.putNextEntry(ZipEntry("assets/CyrizoConfiguration.json"))
            it.write("{\"projectConfiguration\":{\"projectId\":\"json-p\",\"gatewayUrl\":\"${gatewayUrl()}\",\"pushProvider\":\"Huawei\"}}".toByteArray())
        }
        // The AssetManager constructor and addAssetPath are not public API, so they are reached
        // through reflection.
        val assets = AssetManager::class.java.getConstructor().newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, apk.path)
        // Only getAssets is overridden; every other call goes to the test context.
        val app = object : ContextWrapper(context) { override fun getAssets() = assets }

        // A null configuration makes configure read the asset file. Gateway URL and push provider
        // come from it, with the provider upper-cased.
        CyrizoManager.configure(null, app)
        assertEquals(gatewayUrl(), shared().getGatewayURL())
        assertEquals("HUAWEI", shared().getPushProviderType())
        val manager = manager(AnonymousIDP(), app)
        server.enqueue(user("u1"))
        assertEquals("ok", basic { manager.connect(it) })
        // The anonymous login body carries the project id from the asset file.
        assertEquals("{\"projectId\":\"json-p\"}", take().body.readUtf8())
    }

    @Test
    fun resultStatusFollowsTheHttpCode() {
        // The manager is built only for its setup; the checks below call HttpDefaultClass
        // directly.
        manager()
        listOf(
            200 to null, 401 to NotConnectedException::class, 403 to UserOptedOutException::class,
            404 to NotFoundException::class, 429 to APIUsageExceededException::class,
            504 to TimeOutException::class, 500 to NetworkResponseException::class
        ).forEach { (code, exception) ->
            server.enqueue(MockResponse().setResponseCode(code))
            // Each iteration queues one response and reads the Result of one GET to /x.
            val result = HttpDefaultClass.Builder(context, false, "/x").get().response
            val expected = mapOf(200 to RequestStatus.COMPLETED, 401 to RequestStatus.NOT_CONNECTED, 403 to RequestStatus.OPTED_OUT,
                404 to RequestStatus.NOT_FOUND, 429 to RequestStatus.API_USAGE_EXCEEDED, 504 to RequestStatus.TIME_OUT)
            // Codes absent from the map, here 500, expect FAILED.
            assertEquals("$code", expected[code] ?: RequestStatus.FAILED, result.status)
            assertEquals("$code", exception, result.exception?.let { it::class })
        }
        server.enqueue(MockResponse().setResponseCode(503))
        // 503 does not become a FAILED Result: reading the response throws CyrizoDisabledException
        // instead.
        assertThrows(CyrizoDisabledException::class.java) { HttpDefaultClass.Builder(context, false, "/x").get().response }
    }
}
