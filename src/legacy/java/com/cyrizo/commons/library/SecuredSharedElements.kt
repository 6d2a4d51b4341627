/*
 * Moves stored values from two older SharedPreferences files into the current store and returns
 * how many were moved. performMigration checks the plain file CYRIZO_PREF first and the encrypted
 * file cyrizo_con_storage second. A non-empty plain file goes through migrateV1, which copies
 * values as they stand. A non-empty encrypted file goes through migrateV2, which builds an
 * EncryptionManager, decrypts each value found under a hashed key and writes it under its plain
 * name. decodeEncryptedText and decrypt turn one stored string into plain text for migrateV2.
 */
package com.cyrizo.commons.library

import android.content.Context
import android.content.SharedPreferences
import com.cyrizo.commons.library.encryption.EncryptionManager
import com.cyrizo.commons.library.encryption.SecuredPreferenceStore
import com.cyrizo.commons.library.logging.Logger
import com.cyrizo.internal.db.UserDAO
import java.io.IOException
import java.nio.charset.Charset
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableEntryException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import kotlinx.coroutines.runBlocking

/**
 * The same SecuredPreferenceStore is passed to the parent and also kept as a private property.
 */
class SecuredSharedElements(private val securedPreferenceStore: SecuredPreferenceStore, userDAO: UserDAO) : SharedElements(securedPreferenceStore, userDAO) {

    @Throws(IllegalArgumentException::class)
    override fun performMigration(context: Context, args: Map<String, String>): Int {
        // The project id is used only to build the EncryptionManager in migrateV2, but it is
        // demanded up front, so a missing id throws before either file is read.
        val projectId = args["cyrizo_arg_project_id"]
                ?: throw IllegalArgumentException("Missing project id from argument map. Include ARG_PROJECT_ID.")
        var migratedValues = 0
        // The isNotEmpty check skips a file that was never written or has already been emptied, so
        // a call on fully migrated storage returns 0.
        val genericPrefs = context.getSharedPreferences("CYRIZO_PREF", Context.MODE_PRIVATE)
        if (genericPrefs.all.isNotEmpty()) {
            // runBlocking makes V1 finish before V2 starts, and the counts add up; for example, 2
            // plain values plus 3 decrypted ones return 5.
            runBlocking(scope.coroutineContext) {
                migratedValues += migrateV1(genericPrefs)
            }
        }
        val cleanStoragePref = context.getSharedPreferences("cyrizo_con_storage", Context.MODE_PRIVATE)
        if (cleanStoragePref.all.isNotEmpty()) {
            runBlocking(scope.coroutineContext) {
                migratedValues += migrateV2(projectId, context)
            }
        }
        return migratedValues

    }

    /**
     * Moves the values encrypted in the old storage into the secured preference store.
     */
    internal fun migrateV2(projectId: String, context: Context): Int {
        Logger.appendTag(SharedElements.TAG).d("migrate() projectId: $projectId")
        // Any exception from building the manager or from decrypting ends here with a count of 0.
        // Because the inner migrateV2 applies its editors only after its loop, a failure partway
        // through leaves the old file with every value.
        return try {
            // Old encrypted storage
            val sdkPreferences = context.getSharedPreferences("cyrizo_con_storage", Context.MODE_PRIVATE)

            // Creates encryption utility to provide decryption services
            val encryptionManager = EncryptionManager(context, sdkPreferences, projectId, null, object : SecuredPreferenceStore.KeyStoreRecoveryNotifier {
                // Every recovery request is answered with true, whatever the exception, key store
                // or aliases passed in.
                override fun onRecoveryRequired(e: Exception, keyStore: KeyStore?, keyAliases: MutableList<String>?): Boolean {
                    return true
                }
            })
            // Performs the migration
            migrateV2(encryptionManager, sdkPreferences)
        } catch (e: Exception) {
            Logger.e("SecuredSharedElements.migrateV2() error: ${e.message}")
            0
        }
    }

    /**
     * Old entries are stored under hashed key names, and new entries use the plain names. For
     * example, the old value at getHashed("com.cyrizo.jwt.token") becomes
     * "com.cyrizo.jwt.token".
     */
    internal fun migrateV2(encryptionManager: EncryptionManager, oldPreferences: SharedPreferences): Int {
        // Pairs each name with its hashed form, so reads from the old file use the hash and writes
        // to the new store use the plain name.
        data class Key(val hashed: String, val unhashed: String)

        val editor = SecuredPreferenceStore.getSharedInstance()?.edit()
        val oldEditor = oldPreferences.edit()
        var migratedCount = 0
        setOf(
                "com.cyrizo.jwt.token",
                "com.cyrizo.language.codes",
                "com.cyrizo.idp.connected",
                "com.cyrizo.project.id").map { Key(EncryptionManager.getHashed(it), it) }
                .forEach {
                    // Keys absent from the old file are skipped and not counted, so the result is
                    // the number of hashed keys found, from 0 to 4.
                    oldPreferences.getString(it.hashed, null)?.let { oldValue ->
                        // Decrypt the old value
                        val decryptedValue = decrypt(oldValue, encryptionManager)
                        // Save plain text value in migrated storage
                        editor?.putString(it.unhashed, decryptedValue)
                        // Remove old value from storage, once every value is decrypted and saved
                        oldEditor.remove(it.hashed)
                        ++migratedCount
                    }
                }
        // Both editors are applied only after all four keys are processed, so the new values and
        // the removals are committed at the end.
        editor?.apply()
        oldEditor.apply()
        Logger.appendTag(SharedElements.TAG).d("migrateV2() migrated $migratedCount values to V2.")
        return migratedCount
    }

    // Splits the text on ']' into Base64 parts; a third part, if present, is the MAC
    private fun decodeEncryptedText(text: String): EncryptionManager.EncryptedData {
        // dropLastWhile drops trailing empty pieces, so "A]B]C" gives three parts with C decoded
        // as the MAC, while "A]B]" gives two parts and no MAC. Text with fewer than two parts
        // cannot fill data[1].
        val data = text.split("]".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val mac: ByteArray? = if (data.size > 2) EncryptionManager.base64Decode(data[2]) else null
        return EncryptionManager.EncryptedData(EncryptionManager.base64Decode(data[0]), EncryptionManager.base64Decode(data[1]), mac)
    }

    // Returns null for null or empty text, or when decryption yields nothing
    @Throws(IOException::class, NoSuchPaddingException::class, InvalidKeyException::class, NoSuchAlgorithmException::class,
            IllegalBlockSizeException::class, BadPaddingException::class, EncryptionManager.InvalidMacException::class,
            NoSuchProviderException::class, InvalidAlgorithmParameterException::class, KeyStoreException::class,
            UnrecoverableEntryException::class)
    private fun decrypt(text: String?, encryptionManager: EncryptionManager): String? {
        if (text.isNullOrEmpty())
            return null
        val encryptedData = decodeEncryptedText(text)
        // The decrypted bytes are turned into a string with the platform default charset.
        return encryptionManager.tryDecrypt(encryptedData)?.let {
            String(it, Charset.defaultCharset())
        }
    }

    @Deprecated("Will be deprecated in 4.0")
    internal fun migrateV1(oldUnencryptedPreferences: SharedPreferences): Int {
        Logger.appendTag(SharedElements.TAG).d("migrateV1()")
        var migratedValues = 0

        // Each of the four keys is copied only if it is present, and a null stored value becomes
        // an empty string through the ?: fallback.
        if (oldUnencryptedPreferences.contains("com.cyrizo.idp.connected")) {
            val oldValue = oldUnencryptedPreferences.getString("com.cyrizo.idp.connected", "") ?: ""
            setStringVariable("com.cyrizo.idp.connected", oldValue)
            migratedValues++
        }
        if (oldUnencryptedPreferences.contains("com.cyrizo.project.id")) {
            val oldValue = oldUnencryptedPreferences.getString("com.cyrizo.project.id", "") ?: ""
            setStringVariable("com.cyrizo.project.id", oldValue)
            migratedValues++
        }
        if (oldUnencryptedPreferences.contains("com.cyrizo.language.codes")) {
            val oldValue = oldUnencryptedPreferences.getString("com.cyrizo.language.codes", "") ?: ""
            setStringVariable("com.cyrizo.language.codes", oldValue)
            migratedValues++
        }
        if (oldUnencryptedPreferences.contains("com.cyrizo.jwt.token")) {
            val oldValue = oldUnencryptedPreferences.getString("com.cyrizo.jwt.token", "") ?: ""
            setStringVariable("com.cyrizo.jwt.token", oldValue)
            migratedValues++
        }
        // Cleanup
        if (migratedValues > 0)
            // When any key was copied, clear() removes every entry in the old file, including keys
            // outside these four.
            oldUnencryptedPreferences.edit().clear().apply()
        return migratedValues
    }

    // Custom setter; stores the value with apply()
    override fun setStringVariable(key: String, value: String) {
        // The value is written to the parent's sharedPreferences, and apply() lets the call return
        // before the write reaches disk.
        sharedPreferences.edit().let {
            it.putString(key, value)
            it.apply()
        }
    }
}
