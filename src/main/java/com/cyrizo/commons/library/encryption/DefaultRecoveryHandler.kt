package com.cyrizo.commons.library.encryption

import android.content.SharedPreferences
import com.cyrizo.commons.library.logging.Logger
import java.security.KeyStore
import java.security.KeyStoreException

/**
 * The default recovery handler for the encryption manager that will clear the preferences and the keystore
 */
class DefaultRecoveryHandler : RecoveryHandler() {

    override fun recover(e: Exception, keyStore: KeyStore?, keyAliases: List<String>?, preferences: SharedPreferences?): Boolean {
        Logger.appendTag(TAG)
            .e(TAG_EXCEPTION, e)

        // The keystore is cleared first. If that throws KeyStoreException, preferences are never
        // cleared and recovery reports false.
        try {
            clearKeyStore(keyStore, keyAliases)
            clearPreferences(preferences)
        } catch (exception: KeyStoreException) {
            Logger.appendTag(TAG)
                .e(TAG_EXCEPTION, exception)
            return false
        }

        return true
    }
}
