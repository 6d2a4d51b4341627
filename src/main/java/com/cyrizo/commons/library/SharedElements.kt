package com.cyrizo.commons.library

import android.content.Context
import android.content.SharedPreferences
import com.cyrizo.commons.library.logging.Logger
import com.cyrizo.commons.library.models.PushProviderType
import com.cyrizo.commons.library.models.User
import com.cyrizo.commons.library.utils.Utilities
import com.cyrizo.internal.db.UserDAO
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.newSingleThreadContext

/**
 * Base class for saving static variables. This class saved the project
 * detail, gateway url and jwt-token into the shared preferences.
 */
abstract class SharedElements(
    protected val sharedPreferences: SharedPreferences,
    private val userDAO: UserDAO,
    dispatcher: CoroutineDispatcher = newSingleThreadContext("SharedElements" + Dispatchers.IO)
) {

    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling the other coroutines in
     * this scope. The default dispatcher runs them all on a single thread.
     */
    internal val scope = CoroutineScope(SupervisorJob() + dispatcher)

    companion object {
        internal val TAG = SharedElements::class.java.simpleName

        const val PREF_LANGUAGE_CODES = "com.cyrizo.language.codes"
        const val PREF_JWT_TOKEN = "com.cyrizo.jwt.token"
        const val PREF_IDP_CONNECTED = "com.cyrizo.idp.connected"
        const val PREF_NOTIFICATION_CHANNEL_ID = "com.cyrizo.idp.channel_id"
        const val PREF_IS_NOTIFICATION_ENABLED = "com.cyrizo.idp.isPushNotificationEnabled"
        const val PREF_GATEWAY_URL = "com.cyrizo.project.url"
        const val PREF_UNIQUE_ID = "com.cyrizo.device.unique_id"
        const val PREF_USER_ID = "com.cyrizo.user.id"
        const val PREF_LOCATION_PERMISSION = "com.cyrizo.location.permission"
        const val PREF_USER = "com.cyrizo.user"
        const val PREF_IS_TOKEN_SENT = "com.cyrizo.push.isTokenSent"
        const val KEY_IS_TOKEN_SENT_UNKNOWN = "unknown"
        const val KEY_IS_TOKEN_SENT_SENT = "sent"
        const val KEY_IS_TOKEN_SENT_DELETED = "deleted"

        const val PREF_PUSH_PROVIDER_TYPE = "com.cyrizo.push.provider.type"
        const val PREF_SET_PUSH_PERMISSION_FIRST_TIME = "com.cyrizo.push.permissionForFirstTime"

        // Unencrypted Storage
        const val CYRIZO_STORAGE_UNENCRYPTED_V0 = "CYRIZO_PREF"
        // V2 uses the same file name as V0, so both constants point at one preferences file.
        const val CYRIZO_STORAGE_UNENCRYPTED_V1 = "CYRIZO_PREF_BACKUP"
        const val CYRIZO_STORAGE_UNENCRYPTED_V2 = "CYRIZO_PREF"

        // Encrypted Storage
        const val CYRIZO_STORAGE_ENC_V1 = "cyrizo_con_storage"
        const val CYRIZO_STORAGE_ENC_V2 = "cyrizo_secure_storage_v2"
        const val CYRIZO_STORAGE_ENC_V3 = "cyrizo_secure_storage_v3"

        // Arguments
        const val ARG_PROJECT_ID = "cyrizo_arg_project_id"
    }

    private var userId: String? = null
    private var user: User? = null
    private var gateway: String = ""
    /**
     * This function will return the saved gateway url.
     */
    fun getGatewayURL(): String {
        // An empty string means "not loaded yet", so a stored empty value is read from storage
        // again on every call.
        if (gateway == "")
            gateway = getStringVariable(PREF_GATEWAY_URL, "")
        return gateway
    }

    /**
     * set the given string to be the gateway url.
     */
    fun setGatewayURL(url: String) {
        gateway = url
        setStringVariable(PREF_GATEWAY_URL, url)
    }

    private var jwtToken: String? = null
    /**
     * This is the method used to obtain the saved jwt token.
     */
    fun getSavedJWTToken(): String {
        // Null means "not read yet". The init block fills this cache, so storage is read here only
        // while it is still null.
        if (jwtToken == null) {
            jwtToken = getStringVariable(PREF_JWT_TOKEN, "")
        }

        return jwtToken ?: ""
    }

    private var languageCodes: String? = null
    /**
     * This is the method used to return the list of enabled languages.
     */
    fun getEnabledLanguagesAsArray(): ArrayList<String> {
        return Utilities.convertLocalizationStringToList(getEnabledLanguagesAsString())
    }

    fun getEnabledLanguagesAsString(): String {
        if (languageCodes == null) {
            languageCodes = getStringVariable(PREF_LANGUAGE_CODES, "")
        }
        return languageCodes ?: ""
    }

    private var idp: String? = null
    /**
     * Returns the identity provider that is connected to Cyrizo.
     */
    fun getConnectedIDP(): String {
        if (idp == null) {
            idp = getStringVariable(PREF_IDP_CONNECTED, "")
        }
        return idp ?: ""
    }

    fun setConnectedIDP(idp: String) {
        this.idp = idp
        setStringVariable(PREF_IDP_CONNECTED, idp)
    }

    /**
     * The deviceID used to link a user with a device.
     * You need a validate user, otherwise there will be no device link.
     */
    fun getDeviceID(): String {
        return userDAO.getActiveUser()?.deviceID ?: ""
    }
    private var notificationChannelID: String? = null

    /**
     * Returns the notification channel ID.
     */
    fun getNotificationChannel(): String {
        // Storage is read every time the cached value is null or blank. A blank cache never hides
        // a saved channel ID.
        return if (notificationChannelID.isNullOrBlank()) {
            getStringVariable(PREF_NOTIFICATION_CHANNEL_ID, "")
        } else notificationChannelID ?: ""
    }

    /**
     * Saves the notification channel ID.
     */
    fun setNotificationChannel(channelID: String) {
        // Only storage is written here. The getter picks the value up through its blank-cache
        // path.
        setStringVariable(PREF_NOTIFICATION_CHANNEL_ID, channelID)
    }


    private var isPushNotificationEnabled = false

    /**
     * Returns the project specific's Push Notification status.
     * This value will be used to update the switch in the UI.
     */
    fun getIsPushNotificationEnabled(): Boolean {
        // The in-memory flag is only the fallback for when the key has never been written. Once
        // written, the stored value wins.
        return getBooleanVariable(PREF_IS_NOTIFICATION_ENABLED, isPushNotificationEnabled)
    }

    private var locationPermission: String? = null
    /**
     * This is the method used to obtain the saved Location Permission value.
     */
    fun getLocationPermission(): String {
        if (locationPermission == null) {
            locationPermission = getStringVariable(PREF_LOCATION_PERMISSION, "")
        }

        return locationPermission ?: ""
    }

    // Load the saved values into memory on creation.
    init {
        idp = getStringVariable(PREF_IDP_CONNECTED, "")
        languageCodes = getStringVariable(PREF_LANGUAGE_CODES, "")
        gateway = getStringVariable(PREF_GATEWAY_URL, "")
        locationPermission = getStringVariable(PREF_LOCATION_PERMISSION, "")
        jwtToken = getStringVariable(PREF_JWT_TOKEN, "")
    }

    /**
     * Returns whether the push permission is being set for the first time.
     * This value is true only if the variable was never initialized.
     */
    private fun getPushPermissionForFirstTime(): Boolean {
        // A missing key counts as "first time". Any write of false ends that state for good.
        return getBooleanVariable(PREF_SET_PUSH_PERMISSION_FIRST_TIME, true)
    }
    /**
     * Simple method used to reset the in-memory variables if needed.
     */
    private fun clearMemory() {
        jwtToken = null
        idp = null
        languageCodes = null
        gateway = ""
        userId = null
        notificationChannelID = null
        isPushNotificationEnabled = false
        locationPermission = null
        user = null
    }

    /**
     * Saves the given String in the shared preference map.
     */
    abstract fun setStringVariable(key: String, value: String)

    /**
     * Saves the given boolean in the shared preference map.
     */
    abstract fun setBooleanVariable(key: String, value: Boolean)

    /**
     * Obtains the saved string value of the passed in key.
     */
    private fun getStringVariable(key: String, default: String): String {
        // The stored value may be null, so null becomes "" and callers always get a non-null
        // string.
        return sharedPreferences.getString(key, default) ?: ""
    }

    /**
     * Obtains the saved boolean value of the passed in key.
     */
    private fun getBooleanVariable(key: String, default: Boolean): Boolean {
        return sharedPreferences.getBoolean(key, default)
    }

    /**
     * Set Location Permission value.
     */
    fun setLocationPermission(locationPermission: String): Boolean {
        // If the value is unchanged, nothing is written and false is returned, so callers can tell
        // a real change apart.
        if (this.locationPermission == locationPermission) return false
        this.locationPermission = locationPermission
        setStringVariable(PREF_LOCATION_PERMISSION, locationPermission)
        return true
    }

    /**
     * Sets the Push Notification value.
     */
    fun setIsPushEnabled(isPushEnabled: Boolean): Boolean {
        // True is returned when the value changes, or on the very first call even if unchanged.
        // For example, on fresh storage setIsPushEnabled(false) matches the default false but
        // returns true and clears the first-time flag. A second identical call returns false.
        if (getIsPushNotificationEnabled() != isPushEnabled) {
            setPushPermissionForFirstTime(false)
            setBooleanVariable(PREF_IS_NOTIFICATION_ENABLED, isPushEnabled)
            this.isPushNotificationEnabled = isPushEnabled
            return true
        } else {
            if (getPushPermissionForFirstTime()) {
                setPushPermissionForFirstTime(false)
                return true
            }
            return false
        }
    }

    /**
     * Saves whether the push permission is being set for the first time.
     */

    internal fun setPushPermissionForFirstTime(isForFirstTime: Boolean) {
        setBooleanVariable(PREF_SET_PUSH_PERMISSION_FIRST_TIME, isForFirstTime)
    }

    /**
     * Sets the Unique Id. If the saved one is the same as passed in, false will be returned.
     */
    fun setUniqueDevice(uniqueDeviceId: String): Boolean {
        // The comparison is against storage, not a cache, so a repeated ID skips the write and
        // returns false.
        if (uniqueDeviceId != getUniqueDeviceId()) {
            setStringVariable(PREF_UNIQUE_ID, uniqueDeviceId)
            Logger.appendTag(TAG).d("Firebase Id Added.")
            return true
        }
        return false
    }

    /**
     * Returns the unique Id that was saved.
     */
    fun getUniqueDeviceId(): String {
        return getStringVariable(PREF_UNIQUE_ID, "")
    }

    private var mPushProviderType: PushProviderType? = null

    /**
     * Returns the saved push provider type.
     */
    fun getPushProviderType(): String {
        return getStringVariable(PREF_PUSH_PROVIDER_TYPE, "")
    }

    /**
     * Store the push provider type globally.
     */
    fun storePushProviderType(pushProviderType: PushProviderType?) {
        // A null type writes "" to storage but leaves mPushProviderType as it was.
        if (pushProviderType != null) {
            mPushProviderType = pushProviderType
            setStringVariable(PREF_PUSH_PROVIDER_TYPE, pushProviderType.name)
        } else {
            setStringVariable(PREF_PUSH_PROVIDER_TYPE, "")
        }
    }

    /**
     * Sets the JWT Token which is obtained after successful authentication.
     */
    fun setJWTToken(jwtToken: String) {
        this.jwtToken = jwtToken
        setStringVariable(PREF_JWT_TOKEN, jwtToken)
    }

    /**
     * The following function  will set the language code used to return localized content
     * from the project.
     *
     * @param listOfLanguages List of the language codes to save.
     */
    fun setLocalization(listOfLanguages: ArrayList<String>) {
        val languages = Utilities.convertLocalizationCodeToString(listOfLanguages)
        languageCodes = languages
        setStringVariable(PREF_LANGUAGE_CODES, languages)
    }

    /**
     * Sets the current UserID in order to identify the user in different components of the SDK.
     *
     * @param userId User identification string
     */
    fun setUserId(userId: String) {
        this.userId = userId
        setStringVariable(PREF_USER_ID, userId)
    }

    /**
     * Sets the user in order to keep for future references.
     */
    fun setUser(user: User?) {
        // If Gson serialization throws, "" is stored instead, so getUser returns null rather than
        // an older user.
        if (user != null) {
            this.user = user
            val gson = Gson()
            try {
                val json = gson.toJson(user)
                setStringVariable(PREF_USER, json)
            } catch (ignore: Exception) {
                setStringVariable(PREF_USER, "")
            }
        } else {
            setStringVariable(PREF_USER, "")
        }
    }

    /**
     * Gets the user in order to obtain the saved content.
     */
    fun getUser(): User? {
        // This always parses from storage and ignores the in-memory user. Empty or unparseable
        // JSON returns null.
        var user: User? = null
        val gson = Gson()
        val json = getStringVariable(PREF_USER, "")
        if (json.isNotEmpty()){
            try {
                user = gson.fromJson(json, User::class.java)
            } catch (ignore: Exception) {
            }
        }
        return user
    }

    fun getPushTokenStatus(): String {
        // "unknown" is returned until a status has been written. Callers are expected to store one
        // of the KEY_IS_TOKEN_SENT_* values.
        return getStringVariable(PREF_IS_TOKEN_SENT, KEY_IS_TOKEN_SENT_UNKNOWN)
    }

    fun setPushTokenStatus(isSent: String) {
        setStringVariable(PREF_IS_TOKEN_SENT, isSent)
    }

    protected abstract fun performMigration(context: Context): Int

    @JvmName("migrateData")
    fun migrateData(context: Context): Int {
        return performMigration(context)
    }

}
