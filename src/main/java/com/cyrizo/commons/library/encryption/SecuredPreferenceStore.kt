package com.cyrizo.commons.library.encryption

import android.content.SharedPreferences
import java.security.KeyStore

/**
 * Top-level constants used as log tag and message by the recovery handler.
 */
const val TAG = "cyrizo_encryption"
const val TAG_EXCEPTION = "throw excpetion"

/**
 * Store of values kept in preferences that encrypt them (EncryptedSharedPreferences). There is a
 * shared instance only once such a store has been set up on this device.
 */
class SecuredPreferenceStore private constructor(private val preferences: SharedPreferences) {

    interface KeyStoreRecoveryNotifier {
        fun onRecoveryRequired(e: Exception, keyStore: KeyStore?, keyAliases: List<String>?): Boolean
    }

    fun edit(): Editor = Editor(preferences.edit())

    class Editor(private val editor: SharedPreferences.Editor) {
        fun putString(key: String, value: String?): Editor {
            editor.putString(key, value)
            return this
        }

        fun apply() = editor.apply()
    }

    companion object {
        @Volatile
        private var sharedInstance: SecuredPreferenceStore? = null

        @JvmStatic
        fun getSharedInstance(): SecuredPreferenceStore? = sharedInstance
    }
}
