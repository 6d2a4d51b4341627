/*
 * Default recovery for encryption failures: logs the exception, then runs clearKeyStore and
 * clearPreferences, and returns true when both finish.
 */
package com.cyrizo.commons.library.encryption

import android.content.SharedPreferences
import com.cyrizo.commons.library.logging.Logger
import java.security.KeyStore
import java.security.KeyStoreException

class DefaultRecoveryHandler : RecoveryHandler() {
    override fun recover(e: Exception, keyStore: KeyStore?, keyAliases: List<String>?, preferences: SharedPreferences?): Boolean {
        Logger.appendTag(TAG).e(TAG_EXCEPTION, e)
        try {
            clearKeyStore(keyStore, keyAliases)
            clearPreferences(preferences)
        } catch (e1: KeyStoreException) {
            Logger.appendTag(TAG).e(TAG_EXCEPTION, e1)
            // Only KeyStoreException is caught; if clearKeyStore throws it, clearPreferences is
            // skipped and the caller gets false.
            return false
        }
        return true
    }
}
