/*
 * Converts between the sign-in response JSON and a User. fromJson reads each field by name with
 * fallbacks, and toJson writes the same names back, so a User written by toJson reads back through
 * fromJson. The one exception is the local active flag: toJson does not write it, and fromJson
 * always sets it to true. The server's opt-in flag travels under UserOptedIn.FIELD_IS_ACTIVE and
 * lands in isOptedIn.
 */
package com.cyrizo.commons.library.deserializations;

import com.cyrizo.commons.library.models.User;
import com.cyrizo.commons.library.models.UserOptedIn;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deserializes the user a sign-in answers. The JWT is not in the body: HttpDefaultClass saves it
 * from the X-Authorization header. The user read here becomes the active local user.
 */
public class DeserializeLogin extends IDeserializer<User> {

    public DeserializeLogin() {
    }

    @Override
    public String toJson(User obj) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", obj.getId());
            json.put("deviceID", obj.getDeviceID());
            json.put("email", obj.getEmail());
            json.put("firstName", obj.getFirstName());
            json.put("lastName", obj.getLastName());
            json.put("isVerified", obj.isVerified());
            json.put(UserOptedIn.FIELD_IS_ACTIVE, obj.isOptedIn());
            json.put("customerID", obj.getCustomerID());
        } catch (JSONException e) {
            // ignored
        }
        return json.toString();
    }

    @Override
    public User fromJson(JSONObject jsonObject) throws JSONException {
        User user = new User();
        // id is the only required field. getString throws JSONException when it is absent, while
        // every other field falls back to null or a default.
        user.setId(jsonObject.getString("id"));
        user.setDeviceID(jsonObject.optString("deviceID", null));
        user.setEmail(jsonObject.optString("email", null));
        user.setFirstName(jsonObject.optString("firstName", null));
        user.setLastName(jsonObject.optString("lastName", null));
        // optBoolean without a default gives false, so a body without isVerified yields an
        // unverified user.
        user.setVerified(jsonObject.optBoolean("isVerified"));
        // A body without the opt-in flag counts as opted in (default true), unlike isVerified
        // above.
        user.setOptedIn(jsonObject.optBoolean(UserOptedIn.FIELD_IS_ACTIVE, true));
        user.setCustomerID(jsonObject.optString("customerID", null));
        // Always set to true whatever the body says, since the wire's isActive field only feeds
        // isOptedIn above.
        user.setActive(true);
        return user;
    }

    @Override
    public User fromJson(JSONArray jsonArray) throws JSONException {
        // An array answer uses only its first object. An empty array gives null rather than an
        // exception.
        return jsonArray.length() > 0 ? fromJson(jsonArray.getJSONObject(0)) : null;
    }
}
