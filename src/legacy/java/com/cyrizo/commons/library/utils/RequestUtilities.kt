/*
 * Builds a JSON description of the running Android device for an x-user-agent request header. The
 * one method fills a single JSONObject with the make, model, OS API level, device type, a fixed
 * sdkVersion string, a combined name and a physical device id taken from SharedElementsFactory for
 * the given context. Each attribute is written in its own try block. A failing step is logged
 * under the _Network tag and only that attribute is left out, and the object is returned even when
 * some or all attributes are missing.
 */
package com.cyrizo.commons.library.utils

import android.content.Context
import android.os.Build

import com.cyrizo.commons.library.SharedElementsFactory
import com.cyrizo.commons.library.exceptions.InvalidPhysicalDeviceIdException
import com.cyrizo.commons.library.logging.Logger

import org.json.JSONException
import org.json.JSONObject

private const val TAG_LOGGING : String = "_Network"

private const val JSON_ATTRIBUTE_NAME = "name"
private const val JSON_ATTRIBUTE_MAKE = "make"
private const val JSON_ATTRIBUTE_MODEL = "model"
private const val JSON_ATTRIBUTE_OS_VERSION = "osVersion"
private const val JSON_ATTRIBUTE_DEVICE_TYPE = "deviceType"
private const val JSON_ATTRIBUTE_SDK_VERSION = "sdkVersion"
/** For Physical Device ID */
private const val JSON_ATTRIBUTE_PHYSICAL_ID = "physicalDeviceId"

private const val JSON_VALUE_ANDROID = "Android"

class RequestUtilities {

    /**
     * This function generates the x-user-agent header, it receives the app context as a parameter
     * so it can fetch the unique device id and insert it in the header.
     *
     * @param context the app context
     * @return the resulting header
     */
    fun generateXUserAgentHeader(context: Context): JSONObject {

        // The steps below fill this object in place, so a key that is absent means its step
        // failed.
        val xuserAgentJson = JSONObject()

        try {
            xuserAgentJson.put(JSON_ATTRIBUTE_MAKE, Build.MANUFACTURER)
        } catch (ex: JSONException) {
            Logger.appendTag(TAG_LOGGING).w("The make attribute could not be added to the request")
        }

        try {
            xuserAgentJson.put(JSON_ATTRIBUTE_MODEL, Build.MODEL)
        } catch (ex: JSONException) {
            Logger.appendTag(TAG_LOGGING).w("The model attribute could not be added to the request")
        }

        try {
            // SDK_INT is the API level rather than the release name, and it is sent as a string: a
            // device on API level 28 gives "28".
            xuserAgentJson.put(JSON_ATTRIBUTE_OS_VERSION, Build.VERSION.SDK_INT.toString())
        } catch (ex: JSONException) {
            Logger.appendTag(TAG_LOGGING).w("The osVersion attribute could not be added to the request")
        }

        try {
            // deviceType is always the constant Android value, whatever the device.
            xuserAgentJson.put(JSON_ATTRIBUTE_DEVICE_TYPE, JSON_VALUE_ANDROID)
        } catch (ex: JSONException) {
            Logger.appendTag(TAG_LOGGING).w("The deviceType attribute could not be added to the request")
        }

        try {
            xuserAgentJson.put(JSON_ATTRIBUTE_SDK_VERSION, "2.4.2-rc18")
        } catch (ex: JSONException) {
            Logger.appendTag(TAG_LOGGING).w("The sdkVersion attribute could not be added to the request")
        }

        try {
            // The name joins manufacturer and model with a hyphen, so manufacturer Acme and model
            // X1 give Acme-X1.
            xuserAgentJson.put(JSON_ATTRIBUTE_NAME, Build.MANUFACTURER + "-" + Build.MODEL)
        } catch (ex: JSONException) {
            Logger.appendTag(TAG_LOGGING).w("The name attribute could not be added to the request")
        }
        /** For retrieving Physical Device ID */
        try {
            // Three failures are handled here: a JSON error, an InvalidPhysicalDeviceIdException
            // from the id lookup, or a NullPointerException during it. Each one logs its own
            // warning and leaves physicalDeviceId out of the result.
            xuserAgentJson.put(JSON_ATTRIBUTE_PHYSICAL_ID, SharedElementsFactory.get(context).getUniqueDeviceId())
        } catch (ex: JSONException) {
            Logger.appendTag(TAG_LOGGING).w("The $JSON_ATTRIBUTE_PHYSICAL_ID attribute could not be added to the request due to a json exception")
        } catch (ex: InvalidPhysicalDeviceIdException) {
            Logger.appendTag(TAG_LOGGING).w("The $JSON_ATTRIBUTE_PHYSICAL_ID attribute could not be added to the request due to an invalid physical device Id")
        } catch (ex: NullPointerException) {
            Logger.appendTag(TAG_LOGGING).w("The $JSON_ATTRIBUTE_PHYSICAL_ID attribute could not be added to the request due to an invalid DefaultUniqueDeviceIdGenerator")
        }

        return xuserAgentJson
    }
}
