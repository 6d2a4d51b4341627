/*
 * Builds and caches the one process-wide SharedElements that the rest of the library reads
 * settings through. The first call tries an encrypted preferences store; if building it throws, it
 * falls back to a plain private preferences file, or to the in-memory variant, as the flags say.
 * Later calls return the cached instance without taking the lock.
 */
package com.cyrizo.commons.library

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.cyrizo.commons.library.logging.Logger
import com.cyrizo.internal.db.CommonsDatabase
import com.cyrizo.internal.db.UserDAO

internal object SharedElementsFactory {

    @JvmField
    @Volatile
    var savedInstance: SharedElements? = null

    /**
     * These hold the flags from the last explicit call, so the one-argument get reuses them, and
     * they only change anything while no instance exists yet.
     */
    private var fallbackToMemory = false
    private var retainSharedPref = true

    fun get(context: Context): SharedElements {
        return savedInstance ?: get(context, fallbackToMemory, retainSharedPref)
    }

    fun get(context: Context, fallbackToMemory: Boolean = false, retainSharedPref: Boolean = true): SharedElements {
        this.fallbackToMemory = fallbackToMemory
        this.retainSharedPref = retainSharedPref
        // Double-checked locking: the read of the volatile field is the fast path, and the second
        // check inside the lock stops two threads from each building an instance.
        return savedInstance ?: synchronized(this@SharedElementsFactory) {
            val userDAO = CommonsDatabase.getDatabase(context).userDao()
            savedInstance ?: try {
                Logger.appendTag(SharedElements.TAG).d("get(): Creating first instance of SharedElements")
                savedInstance =
                    SharedElementsFactory.createEncryptedSharedPreference(context, userDAO)
                savedInstance as SharedElements
            } catch (exception: Exception) {
                Logger.exception("SharedElementsFactory.INSTANCE.get()", exception)
                // Both fallbacks open the same unencrypted file, and only the wrapper class
                // differs.
                if (!fallbackToMemory) {
                    Logger.appendTag(SharedElements.TAG).d("Creating instance of UnsecuredSharedElements")
                    savedInstance = UnsecuredSharedElements(context.getSharedPreferences(
                        SharedElements.CYRIZO_STORAGE_UNENCRYPTED_V2,
                        Context.MODE_PRIVATE
                    ), userDAO)
                    savedInstance as SharedElements
                } else {
                    Logger.appendTag(SharedElements.TAG).d("Creating instance of SharedElementsInMemory")
                    savedInstance = SharedElementsInMemory(context.getSharedPreferences(
                        SharedElements.CYRIZO_STORAGE_UNENCRYPTED_V2,
                        Context.MODE_PRIVATE
                    ), userDAO, retainSharedPref)
                    savedInstance as SharedElements
                }
            }
        }
    }

    @Synchronized
    internal fun createEncryptedSharedPreference(context: Context, userDAO: UserDAO): SharedElements {
        // Creates the AES-256-GCM master key in the Android keystore, or reuses it if it already
        // exists.
        val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        // Key names use deterministic AES256_SIV, so a given name always finds its entry again,
        // while values use AES256_GCM.
        return SecuredSharedElements(
            EncryptedSharedPreferences.create(
                SharedElements.CYRIZO_STORAGE_ENC_V3,
                masterKeyAlias,
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            ),
            userDAO
        )
    }
}
