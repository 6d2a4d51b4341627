/*
 * Base for the recovery policies EncryptionManager invokes when its keys cannot be loaded.
 * Subclasses implement recover and can use the two helpers to delete the store's key aliases and
 * wipe its preferences.
 */
package com.cyrizo.commons.library.encryption

import android.content.SharedPreferences
import java.security.KeyStore
import java.security.KeyStoreException

/**
 * Decides what happens when the key store can no longer give the keys of an encrypted store.
 */
abstract class RecoveryHandler {

    /**
     * @return true when the store was reset and can be used again
     */
    abstract fun recover(e: Exception, keyStore: KeyStore?, keyAliases: List<String>?, preferences: SharedPreferences?): Boolean

    @Throws(KeyStoreException::class)
    protected fun clearKeyStore(keyStore: KeyStore?, keyAliases: List<String>?) {
        // A null store or alias list makes this do nothing. A KeyStoreException from deleteEntry
        // propagates to the caller.
        keyAliases?.forEach { keyStore?.deleteEntry(it) }
    }

    protected fun clearPreferences(preferences: SharedPreferences?) {
        // commit writes synchronously, so the wipe is on disk before this returns. A null
        // preferences does nothing.
        preferences?.edit()?.clear()?.commit()
    }
}
