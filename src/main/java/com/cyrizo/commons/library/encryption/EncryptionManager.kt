/*
 * Loads the AES and MAC keys of a legacy encrypted store from the Android key store once, in the
 * constructor, and then decrypts values saved as "iv]data]mac". decrypt splits the text and
 * base64-decodes it into an EncryptedData. tryDecrypt then checks the HMAC when both a MAC and a
 * MAC key exist, and runs AES-GCM. If loading the keys throws, they stay null and every decrypt
 * returns null. Recovery runs only when the notifier answers true, using the given handler or a
 * DefaultRecoveryHandler.
 */
package com.cyrizo.commons.library.encryption

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Reads values of a legacy encrypted store: AES-GCM with a key kept in the Android key store under
 * "<storeName>.aes", and an optional HMAC-SHA256 under "<storeName>.mac". Only a device has that
 * key store; when it fails, the notifier decides whether the recovery handler resets the store.
 */
class EncryptionManager(
    context: Context,
    preferences: SharedPreferences,
    storeName: String,
    recoveryHandler: RecoveryHandler?,
    notifier: SecuredPreferenceStore.KeyStoreRecoveryNotifier?
) {
    /**
     * Index 0 is the AES alias and index 1 the MAC alias. The same list goes to the notifier and
     * the recovery handler, so they act on exactly these two entries.
     */
    private val keyAliases = listOf("$storeName.aes", "$storeName.mac")
    private var aesKey: SecretKey? = null
    private var macKey: SecretKey? = null

    init {
        // Declared outside the try so that a store obtained before a later step failed still
        // reaches the notifier. It stays null if getInstance itself threw.
        var keyStore: KeyStore? = null
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore")
            // A KeyStore must be loaded before any entry can be read. The Android key store takes
            // null here.
            keyStore.load(null)
            // getKey returns null for an absent alias, so a missing key leaves the field null
            // without an exception. Only a thrown error reaches the recovery branch.
            aesKey = keyStore.getKey(keyAliases[0], null) as SecretKey?
            macKey = keyStore.getKey(keyAliases[1], null) as SecretKey?
        } catch (e: Exception) {
            // Comparing with true makes a null notifier mean no recovery. The Boolean that recover
            // returns is not used.
            if (notifier?.onRecoveryRequired(e, keyStore, keyAliases) == true) {
                (recoveryHandler ?: DefaultRecoveryHandler()).recover(e, keyStore, keyAliases, preferences)
            }
        }
    }

    /**
     * The parts of one stored value: the GCM IV, the cipher text with its tag appended, and the
     * optional MAC.
     */
    class EncryptedData(val IV: ByteArray, val encryptedData: ByteArray, val mac: ByteArray?)

    class InvalidMacException : GeneralSecurityException("Invalid Mac, failed to verify integrity.")

    /**
     * @param encryptedText "iv]data]mac" in base64, as the legacy store saved it
     * @return the plain text, or null for null or empty input or when there is no key
     */
    fun decrypt(encryptedText: String?): String? {
        if (encryptedText.isNullOrEmpty()) return null
        /**
         * Empty pieces are dropped, so a trailing or doubled ']' does not shift the parts.
         * Example: "a]b]" becomes [a, b], which gives a null MAC.
         */
        val parts = encryptedText.split("]").filter { it.isNotEmpty() }
        val mac = if (parts.size > 2) base64Decode(parts[2]) else null
        return tryDecrypt(EncryptedData(base64Decode(parts[0]), base64Decode(parts[1]), mac))?.toString(Charsets.UTF_8)
    }

    @Throws(GeneralSecurityException::class)
    fun tryDecrypt(data: EncryptedData): ByteArray? {
        // Without the AES key nothing can be decrypted, so null is returned instead of throwing.
        val key = aesKey ?: return null
        val signingKey = macKey
        // The MAC is checked only when the value has one and the MAC key loaded. Otherwise the GCM
        // tag is the only integrity check.
        if (data.mac != null && signingKey != null) {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(signingKey)
            // The MAC covers the IV followed by the cipher text. MessageDigest.isEqual compares
            // all bytes rather than stopping at the first difference.
            if (!MessageDigest.isEqual(mac.doFinal(data.IV + data.encryptedData), data.mac)) throw InvalidMacException()
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // A 128-bit tag length is used. doFinal throws AEADBadTagException when the cipher text or
        // IV do not match the tag.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, data.IV))
        return cipher.doFinal(data.encryptedData)
    }

    /**
     * JvmStatic lets Java callers reach these helpers without going through Companion.
     */
    companion object {
        /**
         * The name under which the legacy store kept a key: its SHA-256, in base64.
         */
        @JvmStatic
        fun getHashed(text: String): String =
            Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)

        /**
         * Decodes with the same NO_WRAP flag that getHashed encodes with. Text that is not valid
         * base64 makes Base64.decode throw IllegalArgumentException.
         */
        @JvmStatic
        fun base64Decode(text: String): ByteArray = Base64.decode(text, Base64.NO_WRAP)
    }
}
