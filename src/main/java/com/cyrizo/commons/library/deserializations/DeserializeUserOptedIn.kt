/*
 * Converts UserOptedIn to and from JSON, storing its isOptedIn flag under the "isActive" key; an
 * array is read from its first object only.
 */
package com.cyrizo.commons.library.deserializations

import com.cyrizo.commons.library.models.UserOptedIn
import org.json.JSONArray
import org.json.JSONObject

/**
 * Deserializes JSON to [UserOptedIn].
 *
 */
class DeserializeUserOptedIn : IDeserializer<UserOptedIn>() {
    override fun toJson(obj: UserOptedIn?): String {
        val json = JSONObject()
        // A null obj gives a null value, which org.json drops, so the output is "{}".
        json.put("isActive", obj?.isOptedIn)
        return json.toString()
    }

    override fun fromJson(jsonObject: JSONObject): UserOptedIn {
        return UserOptedIn(jsonObject.getBoolean("isActive"))
    }

    override fun fromJson(jsonArray: JSONArray): UserOptedIn {
        return if (jsonArray.length() > 0) {
            UserOptedIn(jsonArray.getJSONObject(0).getBoolean("isActive"))
        } else {
            // An empty array reads as not opted in.
            UserOptedIn(false)
        }
    }
}
