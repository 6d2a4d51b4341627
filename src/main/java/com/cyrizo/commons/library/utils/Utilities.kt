package com.cyrizo.commons.library.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.LocaleList

import com.cyrizo.commons.library.SharedElementsFactory
import com.cyrizo.commons.library.analytics.Analytics
import com.cyrizo.commons.library.logging.Logger
import com.cyrizo.internal.db.CommonsDatabase

import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

/**
 * Helper class with common methods
 */
@Suppress("DEPRECATION")
object Utilities {

    /**
     * This method takes a localization code as a string, splits it by "," and returns the parts in a list
     *
     * @param [languageCodeAsString = String]
     * @return an ArrayList of type String containing all languages delineated by the given string
     */
    @JvmStatic
    fun convertLocalizationStringToList(languageCodeAsString: String?): ArrayList<String> {
        // Null or "" gives an empty list. Split keeps empty parts and does not trim, e.g. "en,,fr"
        // gives [en, "", fr] and "en, fr" gives [en, " fr"].
        return when (languageCodeAsString.isNullOrEmpty()) {
            true -> arrayListOf()
            else -> ArrayList(languageCodeAsString.split(","))
        }
    }

    /**
     * This method takes a list of localization codes and joins them into a single String
     *
     * @param [listOfCodes]
     * @return a String containing all languages delineated by a ","
     */
    @JvmStatic
    fun convertLocalizationCodeToString(listOfCodes: ArrayList<String>?): String {
        // Both null and an empty list yield "". Otherwise the inverse of the split above, e.g.
        // [en, fr] gives "en,fr".
        var languageCodeString = ""

        // Run through the given list and construct a String with all languages delineated by a ","
        return listOfCodes?.let {
            when (it.size > 0) {
                true -> {
                    languageCodeString = it[0]

                    for (i in 1 until it.size) {
                        languageCodeString += "," + it[i]
                    }
                }
                false -> {}
            }
            languageCodeString
        } ?: languageCodeString
    }

    /**
     * Get SDK Version
     *
     * @return [String] SDK Version
     */
    @JvmStatic
    val SDKVersion: String?
        get() = "X.X.X"

    /**
     * Generate the user agent header
     *
     * @param context The application context used to access shared preferences
     * @return The user agent as a JSON string
     */
    @JvmStatic
    fun getUserAgentAsJSON(context: Context): String? {
        // Failures in this method drop the field silently. The device id step catches every
        // Exception, so any lookup failure omits physicalDeviceId.
        val uaObject = JSONObject()
        try {
            uaObject.put("make", Build.MANUFACTURER)
        } catch (ignored: JSONException) {
        }
        try {
            uaObject.put("model", Build.MODEL)
        } catch (ignored: JSONException) {
        }
        try {
            uaObject.put("osVersion", Build.VERSION.SDK_INT.toString())
        } catch (ignored: JSONException) {
        }
        try {
            uaObject.put("deviceType", "Android")
        } catch (ignored: JSONException) {
        }
        try {
            val physicalDeviceId = SharedElementsFactory.get(context).getUniqueDeviceId()
            uaObject.put("physicalDeviceId", physicalDeviceId)
        } catch (ignored: Exception) {
        }
        try {
            uaObject.put("sdkVersion", SDKVersion)
        } catch (ignored: JSONException) {
        }
        // If the application info lookup throws, "name" is left out entirely and the exception is
        // logged.
        try {
            val ai = context.packageManager.getApplicationInfo(
                context.packageName, PackageManager.GET_META_DATA
            )

            val bundle = ai.metaData

            // Prefer the device name configured in the manifest meta-data, if any
            when (bundle?.containsKey("com.cyrizo.device.name") == true) {
                // When the key exists but holds no string, getString returns null, and put with
                // null leaves no "name" entry.
                true -> uaObject.put("name", bundle.getString("com.cyrizo.device.name"))
                else -> uaObject.put("name", Build.MANUFACTURER + "-" + Build.MODEL)
            }
        } catch (e: Exception) {
            Logger.exception("getUserAgentAsJSON", e)
        }
        return uaObject.toString()
    }

    /**
     * URL-decodes the given string as UTF-8, returning it unchanged if it cannot be decoded
     *
     * @return String Decoded String.
     */
    @JvmStatic
    fun toRTF(rtfString: String): String {
        return try {
            // "+" decodes to a space. A malformed escape such as "%zz" throws
            // IllegalArgumentException, and the input is returned unchanged.
            URLDecoder.decode(rtfString, StandardCharsets.UTF_8.name())
        } catch (e: UnsupportedEncodingException) {
            rtfString
        } catch (e: IllegalArgumentException) {
            rtfString
        }
    }

    /**
     * Collects the device's language codes and saves them as the SDK localization
     *
     * @return user language codes
     */
    @JvmStatic
    fun getDeviceLanguageCodes(context: Context): ArrayList<String> {
        val locList: ArrayList<String> = arrayListOf()
        // API 24+ lists every preferred language in order, while older devices give only the
        // default. Only the language part is kept, so "en-CA" and "en-US" both add "en" and
        // duplicates are possible.
        when (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            true -> LocaleList.getAdjustedDefault().apply {
                for (i in 0 until this.size()) {
                    locList.add(this[i].language)
                }
            }
            else -> locList.add(Locale.getDefault().language)
        }
        // Side effect: every call overwrites the saved localization.
        SharedElementsFactory.get(context).apply {
            this.setLocalization(locList)
        }
        return locList
    }

    /**
     * A convenience method to add or change values in a JSON Object using a static get method
     *
     * @param strKey The key in the JSON Object
     * @param strValue The new value to change or add the key's value
     * @param bodyObject The JSON Object to add to
     * @return The edited JSON Object
     */
    @JvmStatic
    fun setValuesToBody(strKey: String, strValue: String?, bodyObject: JSONObject): JSONObject {
        try {
            // A null strValue removes strKey from the object instead of storing null.
            bodyObject.put(strKey, strValue)
        } catch (e: JSONException) {
            Logger.appendTag(TAG)
                .d("Invalid JsonObject")
        }
        return bodyObject
    }

    /**
     * A method that removes the locally saved data
     *
     * @param context The application Context
     * @param analytics null or [Analytics] to destroy; a new [Analytics] is destroyed when null
     */
    @JvmStatic
    fun clearSDKData(context: Context, analytics: Analytics? = null) {
        // With no instance supplied, a new Analytics is created only so destroy can be called.
        when (analytics) {
            null -> Analytics(context)
            else -> analytics
        }.destroy()

        val shared = SharedElementsFactory.get(context)
        val commDb = CommonsDatabase.getDatabase(context)
        // The active user row is kept but marked inactive; the other tables are emptied.
        commDb.userDao().getActiveUser()?.let {
            it.isActive = false
            commDb.userDao().update(it)
        }
        commDb.ctxDataDAO().deleteAll()
        commDb.preferenceDAO().clear()
        commDb.cachingEntryDAO().clear()

        // The token is set to "", which getAuthenticationState treats as DISCONNECTED.
        shared.apply {
            setJWTToken("")
            setConnectedIDP("")
            setUser(null)
        }
    }

}

const val TAG = "UtilityTag"
