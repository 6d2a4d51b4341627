/*
 * Checks which SharedElements implementation the factory picks and how the JWT and connected-IDP
 * values move between preference files. One case migrates the V1 backup into V2 when no key store
 * is available. Another chooses the in-memory store, which clears V2. A last case checks that
 * logging verbosity decides whether log calls report a message as logged.
 */
package com.cyrizo.commons.library

import android.content.Context
import com.cyrizo.commons.library.api.CyrizoConfiguration
import com.cyrizo.commons.library.api.CyrizoManager
import com.cyrizo.commons.library.api.jwt
import com.cyrizo.commons.library.logging.Logger
import com.cyrizo.commons.library.logging.VerbosityLevel
import com.cyrizo.testing.SdkTest
import org.junit.Assert.*
import org.junit.Test

class StorageTest : SdkTest() {
    private val jwtKey = SharedElements.PREF_JWT_TOKEN
    private val idpKey = SharedElements.PREF_IDP_CONNECTED
    /**
     * Opens a named preference file directly, so tests can seed or inspect it beside the SDK.
     */
    private fun prefs(name: String) = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    @Test
    fun withoutKeystoreTheUnsecuredStoreTakesTheBackupAndCanBeCleared() {
        val token = jwt("u1")
        val backup = prefs(SharedElements.CYRIZO_STORAGE_UNENCRYPTED_V1)
        // commit writes synchronously, so the backup is in place before configure and build look
        // for it.
        backup.edit().putString(jwtKey, token).putString(idpKey, "google").commit()
        CyrizoManager.configure(CyrizoConfiguration.Builder(context).setGateWayUrl(gatewayUrl()).build(), context)
        CyrizoManager.Builder(context).build()

        val shared = SharedElementsFactory.get(context)
        // No Android key store is available here, so the factory falls back to the unencrypted
        // store.
        assertTrue(shared is UnsecuredSharedElements)
        assertTrue(CyrizoManager.isConnected(context))
        assertEquals("google", shared.getConnectedIDP())
        // The migration empties the V1 backup and writes the token unchanged into the V2 file.
        assertTrue(backup.all.isEmpty())
        val file = prefs(SharedElements.CYRIZO_STORAGE_UNENCRYPTED_V2)
        assertEquals(token, file.getString(jwtKey, null))

        // After clearing, the keys stay in V2 holding empty strings rather than being removed, and
        // the connected IDP also reads as empty.
        CyrizoManager.clearUnsecuredSharePref()
        assertFalse(CyrizoManager.isConnected(context))
        assertEquals("", shared.getConnectedIDP())
        assertEquals(listOf("", ""), listOf(file.getString(jwtKey, null), file.getString(idpKey, null)))
    }

    @Test
    fun inMemoryChoiceKeepsTheJwtOutOfTheFileAndDropsLeftovers() {
        val file = prefs(SharedElements.CYRIZO_STORAGE_UNENCRYPTED_V2)
        file.edit().putString(jwtKey, jwt("u1")).putString(idpKey, "google").commit()
        // With both flags set, the factory returns the in-memory store and the existing V2 token
        // and IDP entries are removed.
        CyrizoManager.Builder(context).setFailedEncryptedToMemory(true).setKeepSharedPref(false).build()
        try {
            val shared = SharedElementsFactory.get(context)
            assertTrue(shared is SharedElementsInMemory)
            assertEquals(listOf(null, null), listOf(file.getString(jwtKey, null), file.getString(idpKey, null)))
            val token = jwt("u2")
            // A token set on the in-memory store reads back but never reaches the V2 file.
            shared.setJWTToken(token)
            assertEquals(token, shared.getSavedJWTToken())
            assertEquals(null, file.getString(jwtKey, null))
        } finally {
            SharedElementsFactory.get(context, false, true) // the factory keeps its flags across tests
        }
    }

    @Test
    fun loggingVerbosityGatesTheLog() {
        CyrizoManager.setLoggingVerbosity(VerbosityLevel.DEBUG)
        // d and e return whether the message was logged: DEBUG lets a debug line through, and NONE
        // blocks even an error.
        assertTrue(Logger.appendTag("t").d("shown"))
        CyrizoManager.setLoggingVerbosity(VerbosityLevel.NONE)
        assertFalse(Logger.appendTag("t").e("hidden"))
    }
}
