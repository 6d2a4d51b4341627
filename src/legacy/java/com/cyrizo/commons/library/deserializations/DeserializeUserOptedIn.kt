/*
 * Converts UserOptedIn to and from JSON, keeping its opt-in flag under the key isActive; when
 * reading an array, only the first object is used.
 */
package com.cyrizo.commons.library.deserializations

import com.cyrizo.commons.library.models.UserOptedIn
import org.json.JSONArray
import org.json.JSONObject

/**
 * This is to deserialize [UserOptedIn] from a JSONObject
 */
class DeserializeUserOptedIn: IDeserializer<UserOptedIn>() {

    override fun toJson(obj: UserOptedIn?): String {
        val json = JSONObject()
        // For a null obj, put drops the key, giving {}.
        json.put("isActive", obj?.isOptedIn)
        return json.toString()
    }

    override fun fromJson(jsonObject: JSONObject): UserOptedIn {
        return UserOptedIn(jsonObject.getBoolean("isActive"))
    }

    override fun fromJson(jsonObject: JSONArray): UserOptedIn {
        return if(jsonObject.length() > 0) {
            UserOptedIn(jsonObject.getJSONObject(0).getBoolean("isActive"))
        } else {
            // An empty array counts as not opted in.
            UserOptedIn(false)
        }
    }
}
