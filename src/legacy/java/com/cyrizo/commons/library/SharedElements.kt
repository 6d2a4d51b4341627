package com.cyrizo.commons.library

import android.content.Context
import android.content.SharedPreferences
import com.cyrizo.commons.library.logging.Logger
import com.cyrizo.commons.library.utils.Utilities
import com.cyrizo.internal.db.UserDAO
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.newSingleThreadContext

/**
 * Caches preference values in memory and reads them from sharedPreferences on first use. All
 * writes go through setStringVariable. The default dispatcher is a dedicated single thread, and
 * SupervisorJob keeps one failed child from cancelling the other coroutines in scope.
 */
abstract class SharedElements(protected val sharedPreferences: SharedPreferences, private val userDAO: UserDAO, dispatcher: CoroutineDispatcher = newSingleThreadContext("SharedElements" + Dispatchers.IO)) {
    internal val scope = CoroutineScope(SupervisorJob() + dispatcher)

    private var userId: String? = null
    private var projectID: String? = null
    private var gateway: String? = null
    private var languageCodes: String? = null
    private var jwtToken: String? = null
    private var idp: String? = null
    private var isPushNotificationEnabled: String? = null
    private var notificationChannelID: String? = null
    private var locationPermission: String? = null

    /**
     * Returns "" when there is no active user.
     */
    fun getDeviceID(): String = userDAO.getActiveUser()?.deviceID.orEmpty()

    /**
     * Get user authentication
     * @return String
     */
    fun getSavedJWTToken(): String {
        // Storage is read only while the cache is null; setJWTToken keeps the cache current.
        if (null == jwtToken) {
            jwtToken = getStringVariable(PREF_JWT_TOKEN, "")
        }
        return jwtToken ?: ""
    }

    /**
     * Get enabled languages in Cyrizo Authenticator when getting the authentication
     * @return String
     */
    fun getEnabledLanguagesAsString(): String {
        if (null == languageCodes) {
            languageCodes = getStringVariable(PREF_LANGUAGE_CODES, "")
        }
        return languageCodes ?: ""
    }

    /**
     * Get enabled Languages as String Array List.
     */
    fun getEnabledLanguagesAsArray(): ArrayList<String> {
        val languagesStr = getEnabledLanguagesAsString()
        return Utilities.convertLocalizationStringToList(languagesStr)
    }

    /**
     * The project id set when getting the authentication
     * @return String
     */
    fun getProjectID(): String {
        if (null == projectID) {
            projectID = getStringVariable(PREF_PROJECT_ID, "")
        }
        return projectID ?: ""
    }

    /**
     * The user id obtained when getting the authentication
     * @return String
     */
    @Deprecated(
        "Get the user Id from CommonsDatabase using CommonDatabase.get(context).userDao().activeUser.id, deprecated in version 1.19.0, will be removed in version 3.0.0",
        level = DeprecationLevel.WARNING
    )
    fun getUserID(): String = userDAO.getActiveUser()?.id.orEmpty()

    /**
     * Get gateway URL from CyrizoAuthenticator
     */
    fun getGatewayURL(): String {
        if (null == gateway) {
            gateway = getStringVariable(PREF_GATEWAY_URL, "")
        }
        return gateway ?: ""
    }

    /**
     * This method is specifically for Push Notifications.
     * Returns the cached channel id if present, otherwise the stored one.
     * @return String
     */
    fun getNotificationChannel(): String {
        // setNotificationChannel writes only to storage, so a blank cache falls through and
        // returns the stored channel.
        return if (!notificationChannelID.isNullOrBlank()) {
            notificationChannelID ?: ""
        } else {
            getStringVariable(PREF_NOTIFICATION_CHANNEL_ID, "")
        }
    }

    /**
     * The is push notification enabled obtained when getting the authentication
     * @return Boolean
     */
    fun getIsPushNotificationEnabled(): Boolean {
        // Push is enabled by default: an unset preference reads as "true". Any stored text other
        // than "true" counts as disabled.
        return if (isPushNotificationEnabled.isNullOrBlank()) {
            getStringVariable(PREF_IS_NOTIFICATION_ENABLED, "true") == "true"
        } else {
            isPushNotificationEnabled == "true"
        }
    }

    /**
     * Get connected IDP from Cyrizo Authenticator
     */
    fun getConnectedIDP(): String {
        if (null == idp) {
            idp = getStringVariable(PREF_IDP_CONNECTED, "")
        }
        return idp ?: ""
    }

    /**
     * Set gateway url that was obtained from the Cyrizo Authenticator
     */
    fun setGatewayURL(url: String) {
        // Updating the cache before storage means later reads return the new value without
        // touching storage.
        gateway = url
        setStringVariable(PREF_GATEWAY_URL, url)
    }

    /**
     * Set IDP that was obtained from the Cyrizo Authenticator
     */
    fun setConnectedIDP(idp: String) {
        this.idp = idp
        setStringVariable(PREF_IDP_CONNECTED, idp)
    }

    fun getLocationPermission(): String {
        if (null == locationPermission) {
            locationPermission = getStringVariable(PREF_LOCATION_PERMISSION, "")
        }
        return locationPermission ?: ""
    }

    fun setLocationPermission(locationPermission: String): Boolean {
        // Compares against the cache only, not storage. After clearMemory the first call always
        // writes and returns true, because null differs from any string.
        return if (this.locationPermission != locationPermission) {
            this.locationPermission = locationPermission
            setStringVariable(PREF_LOCATION_PERMISSION, locationPermission)
            true
        } else {
            false
        }
    }

    /**
     * Set Notification Channel from Cyrizo Authenticator
     */
    fun setNotificationChannel(channelID: String) {
        setStringVariable(PREF_NOTIFICATION_CHANNEL_ID, channelID)
    }

    fun setIsPushEnabled(isPushEnabled: Boolean): Boolean {
        // Writes when nothing is cached, even if storage already holds the same value, or when the
        // cached flag differs. With no cached value, false writes "false" and returns true; a
        // second false returns false.
        return if (isPushNotificationEnabled.isNullOrBlank() || isPushNotificationEnabled == "true" != isPushEnabled) {
            isPushNotificationEnabled = isPushEnabled.toString()
            setStringVariable(PREF_IS_NOTIFICATION_ENABLED, isPushEnabled.toString())
            true
        } else {
            false
        }
    }

    /**
     * Sets the unique device id
     */
    fun setUniqueDevice(uniqueDeviceId: String): Boolean {
        // The unique id is not cached; the comparison reads the stored value on every call.
        return if (getUniqueDeviceId() != uniqueDeviceId) {
            setStringVariable(PREF_UNIQUE_ID, uniqueDeviceId)
            Logger.appendTag(TAG).d("Firebase Id Added.")
            true
        } else {
            false
        }
    }

    /**
     * Get the unique device id
     */
    fun getUniqueDeviceId(): String = getStringVariable(PREF_UNIQUE_ID, "")

    /**
     * Set the JWT token as obtained from the Cyrizo Authenticator
     */
    fun setJWTToken(jwtToken: String) {
        this.jwtToken = jwtToken
        setStringVariable(PREF_JWT_TOKEN, jwtToken)
    }

    /**
     * Set the languages in Cyrizo Authenticator obtained from getting the authentication
     */
    fun setLocalization(listOfLanguages: ArrayList<String>) {
        languageCodes = Utilities.convertLocalizationCodeToString(listOfLanguages)
        // languageCodes is a mutable property, so it can't be smart-cast; it holds the value
        // assigned just above.
        setStringVariable(PREF_LANGUAGE_CODES, languageCodes!!)
    }

    /**
     * Set project ID obtained from getting the authentication
     */
    fun setProjectID(projectID: String) {
        this.projectID = projectID
        setStringVariable(PREF_PROJECT_ID, projectID)
    }

    /**
     * Set the user ID from getting the authentication
     */
    fun setUserId(userId: String) {
        // getUserID reads from userDAO, not from this cached value.
        this.userId = userId
        setStringVariable(PREF_USER_ID, userId)
    }

    private fun getStringVariable(key: String, default: String): String {
        // A stored null becomes "", so getters never return null. A cached "" is non-null, so an
        // empty stored value is read only once until clearMemory.
        return sharedPreferences.getString(key, default) ?: ""
    }

    abstract fun setStringVariable(key: String, value: String)

    /**
     * Clears the cached values and migrates previously stored data.
     * @return the result of [performMigration].
     */
    fun migrateData(context: Context, args: Map<String, String>): Int {
        // The cache is cleared first so that, after migration, every getter reads storage again
        // instead of returning stale cached values.
        clearMemory()
        return performMigration(context, args)
    }

    protected abstract fun performMigration(context: Context, args: Map<String, String>): Int

    private fun clearMemory() {
        jwtToken = null
        idp = null
        languageCodes = null
        projectID = null
        gateway = null
        userId = null
        notificationChannelID = null
        isPushNotificationEnabled = null
        locationPermission = null
    }

    companion object {
        internal val TAG = SharedElements::class.java.simpleName

        const val PREF_LANGUAGE_CODES = "com.cyrizo.language.codes"
        const val PREF_JWT_TOKEN = "com.cyrizo.jwt.token"
        const val PREF_IDP_CONNECTED = "com.cyrizo.idp.connected"
        const val PREF_NOTIFICATION_CHANNEL_ID = "com.cyrizo.idp.channel_id"
        const val PREF_IS_NOTIFICATION_ENABLED = "com.cyrizo.idp.isPushNotificationEnabled"
        const val PREF_PROJECT_ID = "com.cyrizo.project.id"
        const val PREF_GATEWAY_URL = "com.cyrizo.project.url"
        const val PREF_UNIQUE_ID = "com.cyrizo.device.unique_id"
        const val PREF_USER_ID = "com.cyrizo.user.id"
        const val PREF_LOCATION_PERMISSION = "com.cyrizo.location.permission"

        const val ARG_PROJECT_ID = "cyrizo_arg_project_id"

        /**
         * Shared preference file identifier for unencrypted SDK data.
         */
        const val CYRIZO_STORAGE_UNENCRYPTED_V0 = "CYRIZO_PREF"

        /**
         * V0 and V2 name the same preference file.
         */
        const val CYRIZO_STORAGE_UNENCRYPTED_V1 = "CYRIZO_PREF_BACKUP"
        const val CYRIZO_STORAGE_UNENCRYPTED_V2 = "CYRIZO_PREF"

        const val CYRIZO_STORAGE_ENC_V1 = "cyrizo_con_storage"
        const val CYRIZO_STORAGE_ENC_V2 = "cyrizo_secure_storage_v2"
    }
}
