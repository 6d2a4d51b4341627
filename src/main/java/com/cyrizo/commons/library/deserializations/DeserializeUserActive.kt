/*
 * Maps UserActive to and from JSON through one isActive key, reading an array by its first
 * element.
 */
package com.cyrizo.commons.library.deserializations

import com.cyrizo.commons.library.models.UserActive
import org.json.JSONArray
import org.json.JSONObject

/**
 * Defines UserActive serialization implementation
 */
class DeserializeUserActive: IDeserializer<UserActive>() {
    override fun toJson(obj: UserActive?): String {
        return JSONObject().apply { put("isActive", obj?.isActive) }.toString()
    }

    /**
     * getBoolean throws JSONException when isActive is missing or not a boolean.
     */
    override fun fromJson(jsonObject: JSONObject): UserActive = UserActive(jsonObject.getBoolean("isActive"))

    override fun fromJson(jsonArray: JSONArray): UserActive {
        // An empty array yields an inactive user, and any elements after the first are ignored.
        return if (jsonArray.length() > 0) {
            fromJson(jsonArray.getJSONObject(0))
        } else {
            UserActive(false)
        }
    }
}
