/*
 * Stores simple values in SharedPreferences and moves data out of an older encrypted preferences
 * file into it. performMigration checks whether that legacy file holds any entries and, if so,
 * blocks on the inherited scope while migrateV3 decrypts each known key through an
 * EncryptionManager and writes it via SharedElementsFactory. The legacy file is cleared only when
 * every step succeeds. migrateV2 is a separate path that decrypts three keys with the private
 * decrypt helper, which splits each stored string with decodeEncryptedText, and copies them into
 * the SecuredPreferenceStore shared instance under their unhashed names. The two setters write
 * single values with apply.
 */
package com.cyrizo.commons.library

import android.content.Context
import android.content.SharedPreferences
import com.cyrizo.commons.library.encryption.EncryptionManager
import com.cyrizo.commons.library.encryption.SecuredPreferenceStore
import com.cyrizo.commons.library.logging.Logger
import com.cyrizo.commons.library.models.User
import com.cyrizo.commons.library.utils.Utilities
import com.cyrizo.internal.db.UserDAO
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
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

/**
 * This class is responsible for storing simple data into the [SharedPreferences].
 * @property sharedPreference The [SharedPreferences] instance to use.
 */
internal class SecuredSharedElements(private val sharedPreference: SharedPreferences, userDAO: UserDAO) : SharedElements(sharedPreference, userDAO) {

    /**
     * Returns how many values were migrated, which is 0 when the legacy file is empty or when
     * migrateV3 fails.
     */
    @Throws(IllegalArgumentException::class)
    override fun performMigration(context: Context) : Int {
        @Suppress("DEPRECATION")
        val oldPreferences = context.getSharedPreferences("cyrizo_secure_storage_v2", Context.MODE_PRIVATE)
        val data = oldPreferences.all

        // if old values exist, then migrate them then delete them.
        var numberOfValues = 0
        run {
            // The legacy map is only checked for emptiness here; migrateV3 opens the same file
            // again to do the reading.
            if( data.isNotEmpty() ) {
                // migrateV3 runs on scope's thread, and this method waits for it, so the count it
                // returns is complete.
                runBlocking(scope.coroutineContext) {
                numberOfValues += migrateV3(context)
                }
            }
        }
        return numberOfValues
    }

    internal fun migrateV3(context: Context) : Int {
        var numberOfValues = 0
        try {
            @Suppress("DEPRECATION")
            val oldPreferences = context.getSharedPreferences("cyrizo_secure_storage_v2", Context.MODE_PRIVATE)
            val encryptionManager = EncryptionManager(context, oldPreferences,"cyrizo_secure_storage_v2",  null, object : SecuredPreferenceStore.KeyStoreRecoveryNotifier {
                override fun onRecoveryRequired(e: Exception, keyStore: KeyStore?, keyAliases: List<String>?): Boolean {
                    return true
                }
            })

            // Each legacy value sits under the hashed form of its key and is copied and counted
            // only when decryption gives non-null. The language, user and push entries below are
            // always counted, so a successful run returns between 3 and 11.
            var data = encryptionManager.decrypt(oldPreferences.getString(EncryptionManager.getHashed("com.cyrizo.jwt.token"), ""))
            if( data != null ) {
                SharedElementsFactory.get( context).setJWTToken(data)
                numberOfValues ++
            }

            data = encryptionManager.decrypt(oldPreferences.getString(EncryptionManager.getHashed("com.cyrizo.language.codes"), "en"))
            // Language codes come back as one string and are turned into a list before storage; a
            // missing entry falls back to "en" rather than an empty string.
            val languages = Utilities.convertLocalizationStringToList(data)
            SharedElementsFactory.get( context).setLocalization(languages)
            numberOfValues ++

            val user = encryptionManager.decrypt(oldPreferences.getString(EncryptionManager.getHashed("com.cyrizo.user"), ""))
            SharedElementsFactory.get( context).setUser(Gson().fromJson(user, User::class.java))
            numberOfValues ++

            data = encryptionManager.decrypt(oldPreferences.getString(EncryptionManager.getHashed("com.cyrizo.location.permission"), ""))
            if( data != null ) {
                SharedElementsFactory.get( context).setLocationPermission(data)
                numberOfValues ++
            }

            data = encryptionManager.decrypt(oldPreferences.getString(EncryptionManager.getHashed("com.cyrizo.idp.isPushNotificationEnabled"), "false"))
            // Kotlin's toBoolean is true only for the text "true" in any letter case, so a null or
            // other value stores false.
            SharedElementsFactory.get( context).setIsPushEnabled(data.toBoolean())
            numberOfValues ++

            data = encryptionManager.decrypt(oldPreferences.getString(EncryptionManager.getHashed("com.cyrizo.user.id"), ""))
            if( data != null ) {
                SharedElementsFactory.get( context).setUserId(data)
                numberOfValues ++
            }

            data = encryptionManager.decrypt(oldPreferences.getString(EncryptionManager.getHashed("com.cyrizo.push.isTokenSent"), ""))
            if( data != null ) {
                SharedElementsFactory.get( context).setPushTokenStatus(data)
                numberOfValues ++
            }

            data = encryptionManager.decrypt(oldPreferences.getString(EncryptionManager.getHashed("com.cyrizo.device.unique_id"), ""))
            if( data != null ) {
                SharedElementsFactory.get( context).setUniqueDevice(data)
                numberOfValues ++
            }

            data = encryptionManager.decrypt(oldPreferences.getString(EncryptionManager.getHashed("com.cyrizo.project.url"), ""))
            if( data != null ) {
                SharedElementsFactory.get( context).setGatewayURL( data)
                numberOfValues ++
            }

            data = encryptionManager.decrypt(oldPreferences.getString(EncryptionManager.getHashed("com.cyrizo.idp.connected"), ""))
            if( data != null ) {
                SharedElementsFactory.get( context).setConnectedIDP( data)
                numberOfValues ++
            }

            data = encryptionManager.decrypt(oldPreferences.getString(EncryptionManager.getHashed("com.cyrizo.idp.channel_id"), ""))
            if( data != null ) {
                SharedElementsFactory.get( context).setNotificationChannel( data)
                numberOfValues ++
            }

            // commit writes synchronously and is reached only after every copy succeeded. If any
            // step throws, the catch reports 0 and the file is kept, so the next performMigration
            // finds it non-empty and runs again.
            oldPreferences.edit().clear().commit()
        }
        catch(e : Exception)
        {
            Logger.e("SecuredSharedElements.migrateV2() error: " + e.message)
            numberOfValues = 0
        }
        return numberOfValues
    }

    internal fun migrateV2(encryptionManager : EncryptionManager, oldPreferences : SharedPreferences) : Int {
        // Pairs a key's plain name, used in the new store, with its hashed form, used in the old
        // one.
        data class Key(val hashed: String, val unhashed: String)

        val newPreferences = SecuredPreferenceStore.getSharedInstance()
        val editor : SecuredPreferenceStore.Editor? = newPreferences?.edit()
        val oldEditor = oldPreferences.edit()

        var numberOfValues = 0
        val unhashed = setOf("com.cyrizo.jwt.token", "com.cyrizo.language.codes", "com.cyrizo.idp.connected")
        // Each key is looked up by its hashed name, and absent entries are skipped and not
        // counted, so the result is between 0 and 3.
        val data = unhashed.map { Key(EncryptionManager.getHashed(it), it) }

        data.forEach {

            val value = oldPreferences.getString(it.hashed, null)
            if( value != null )
            {
                val decryptedData = decrypt(value, encryptionManager)
                editor?.putString(it.unhashed, decryptedData)

                // Old entries are removed only once every value is decrypted and saved, so a failed
                // decrypt leaves the old store whole.
                oldEditor.remove(it.hashed)
                numberOfValues++
            }
        }
        editor?.apply()
        oldEditor.apply()
        Logger.appendTag(SharedElements.TAG).d("migrateV2() migrated ${numberOfValues} values to V2.")

        return numberOfValues
    }

    private fun decodeEncryptedText(encryptedText: String): EncryptionManager.EncryptedData {
        // Stored text is Base64 pieces separated by "]". "A]B" gives two parts and a null MAC, and
        // "A]B]C" gives three with the third decoded as the MAC. Trailing empty pieces are
        // dropped, and text with no "]" yields one part, so reading parts[1] throws.
        val parts = encryptedText.split("]".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        var mac: ByteArray? = null
        if (parts.size > 2) {
            mac = EncryptionManager.base64Decode(parts[2])
        }
        return EncryptionManager.EncryptedData(EncryptionManager.base64Decode(parts[0]), EncryptionManager.base64Decode(parts[1]), mac)
    }

    @Throws(IOException::class, NoSuchPaddingException::class, InvalidKeyException::class, NoSuchAlgorithmException::class,
        IllegalBlockSizeException::class, BadPaddingException::class, EncryptionManager.InvalidMacException::class,
        NoSuchProviderException::class, InvalidAlgorithmParameterException::class, KeyStoreException::class,
        UnrecoverableEntryException::class)
    private fun decrypt(data: String?, encryptionManager : EncryptionManager): String? {
        // Null and empty input both return null without calling the EncryptionManager, and a null
        // from tryDecrypt also comes back as null. Decrypted bytes become text in the platform
        // default charset.
        if (data != null && data.isNotEmpty()) {
            val encryptedData = decodeEncryptedText(data)
            val decryptedData = encryptionManager.tryDecrypt(encryptedData)
            return decryptedData?.toString(Charset.defaultCharset())
        }
        return null
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, unlike
     * the commit used when clearing the legacy file.
     */
    override fun setStringVariable(key: String, value: String) {
        val editor = sharedPreferences.edit()
        editor.putString(key, value)
        editor.apply()
    }

    /**
     * Uses the same asynchronous apply write as setStringVariable.
     */
    override fun setBooleanVariable(key: String, value: Boolean) {
        val editor = sharedPreferences.edit()
        editor.putBoolean(key, value)
        editor.apply()
    }
}
