/*
 * Builds the JSON object sent as the x-user-agent request header, describing the device and the
 * SDK. Each attribute is put in its own try block, so a failure logs a warning under the
 * "_Network" tag and skips only that key. The object is returned with whatever keys succeeded.
 * Device fields come from android.os.Build, and the physical device id comes from the shared
 * elements store for the given context.
 */
package com.cyrizo.commons.library.utils

import android.content.Context
import android.os.Build

import com.cyrizo.commons.library.SharedElementsFactory
import com.cyrizo.commons.library.exceptions.InvalidPhysicalDeviceIdException
import com.cyrizo.commons.library.logging.Logger

import org.json.JSONException
import org.json.JSONObject

/**
 * Has no fields, so calls on any instance give the same result for the same device and context.
 */
internal class RequestUtilities {

    /**
     * Generate the x-user-agent to add to requests.
     *
     * @param context The context used to access Shared Preferences.
     * @return The x-user-agent JSON Object with metadata about the SDK and User's Device.
     */
    fun generateXUserAgentHeader(context: Context): JSONObject {
        val uaObject = JSONObject()
        try {
            uaObject.put(JSON_ATTRIBUTE_MAKE, Build.MANUFACTURER)
        } catch (e: JSONException) {
            Logger.appendTag(TAG_LOGGING).w("The make attribute could not be added to the request")
        }
        try {
            uaObject.put(JSON_ATTRIBUTE_MODEL, Build.MODEL)
        } catch (e: JSONException) {
            Logger.appendTag(TAG_LOGGING).w("The model attribute could not be added to the request")
        }
        try {
            // The API level is stored as a string, so level 33 becomes "33".
            uaObject.put(JSON_ATTRIBUTE_OS_VERSION, Build.VERSION.SDK_INT.toString())
        } catch (e: JSONException) {
            Logger.appendTag(TAG_LOGGING).w("The osVersion attribute could not be added to the request")
        }
        try {
            uaObject.put(JSON_ATTRIBUTE_DEVICE_TYPE, JSON_VALUE_ANDROID)
        } catch (e: JSONException) {
            Logger.appendTag(TAG_LOGGING).w("The deviceType attribute could not be added to the request")
        }
        try {
            // The sdkVersion value is a fixed literal here and is not read from the context.
            uaObject.put(JSON_ATTRIBUTE_SDK_VERSION, "X.X.X")
        } catch (e: JSONException) {
            Logger.appendTag(TAG_LOGGING).w("The sdkVersion attribute could not be added to the request")
        }
        try {
            // Joins manufacturer and model with a hyphen, so "Acme" and "X1" give "Acme-X1".
            uaObject.put(JSON_ATTRIBUTE_NAME, Build.MANUFACTURER + "-" + Build.MODEL)
        } catch (e: JSONException) {
            Logger.appendTag(TAG_LOGGING).w("The name attribute could not be added to the request")
        }
        try {
            // The id lookup and the put share one try block, so if the lookup throws one of the
            // caught exceptions, the key is left out. Any other exception type propagates to the
            // caller.
            val physicalDeviceId = SharedElementsFactory.get(context)
                .getUniqueDeviceId()
            uaObject.put(JSON_ATTRIBUTE_PHYSICAL_ID, physicalDeviceId)
        } catch (e: JSONException) {
            Logger.appendTag(TAG_LOGGING)
                .w("The physicalDeviceId attribute could not be added to the request due to a json exception")
        } catch (e: InvalidPhysicalDeviceIdException) {
            Logger.appendTag(TAG_LOGGING)
                .w("The physicalDeviceId attribute could not be added to the request due to an invalid physical device Id")
        } catch (e: NullPointerException) {
            Logger.appendTag(TAG_LOGGING)
                .w("The physicalDeviceId attribute could not be added to the request due to an invalid DefaultUniqueDeviceIdGenerator")
        }
        // The result may lack any of its seven keys whose put failed, so readers of the header
        // should not assume every key is present.
        return uaObject
    }
}

/**
 * These constants are file-private and are only used by generateXUserAgentHeader.
 */
private const val TAG_LOGGING = "_Network"
private const val JSON_ATTRIBUTE_NAME = "name"
private const val JSON_ATTRIBUTE_MAKE = "make"
private const val JSON_ATTRIBUTE_MODEL = "model"
private const val JSON_ATTRIBUTE_OS_VERSION = "osVersion"
private const val JSON_ATTRIBUTE_DEVICE_TYPE = "deviceType"
private const val JSON_ATTRIBUTE_SDK_VERSION = "sdkVersion"
private const val JSON_ATTRIBUTE_PHYSICAL_ID = "physicalDeviceId"
private const val JSON_VALUE_ANDROID = "Android"
