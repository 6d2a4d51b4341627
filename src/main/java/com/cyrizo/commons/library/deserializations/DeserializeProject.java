/*
 * Converts Project objects to and from JSON text with org.json. toJson writes each non-null string
 * field under its key, always writes IsActive, ignores JSONException and returns the text.
 * fromJson rebuilds a Project only when all six keys hold values; otherwise it returns null, and a
 * parse error is logged first.
 */
package com.cyrizo.commons.library.deserializations;

import com.cyrizo.commons.library.logging.Logger;
import com.cyrizo.commons.library.models.Project;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeserializeProject extends IDeserializer<Project> {

    @Override
    public String toJson(Project obj) {

        JSONObject jsonObject = new JSONObject();

        // Null fields are left out rather than written as JSON null, so a Project with any null
        // field cannot be read back by fromJson.
        if (obj.getId() != null)
            try {
                jsonObject.put("id", obj.getId());

            } catch (JSONException e) {
                // ignored
            }

        if (obj.getCreatorId() != null)
            try {
                jsonObject.put("CreatorID", obj.getCreatorId());

            } catch (JSONException e) {
                // ignored
            }

        if (obj.getName() != null)
            try {
                jsonObject.put("Name", obj.getName());

            } catch (JSONException e) {
                // ignored
            }

        if (obj.getSubdomain() != null)
            try {
                jsonObject.put("Subdomain", obj.getSubdomain());

            } catch (JSONException e) {
                // ignored
            }

        if (obj.getTierId() != null)
            try {
                jsonObject.put("TierID", obj.getTierId());

            } catch (JSONException e) {
                // ignored
            }

        try {
            jsonObject.put("IsActive", obj.isActive());

        } catch (JSONException e) {
            // ignored
        }


        return jsonObject.toString();
    }

    @Override
    public Project fromJson(JSONObject jObj) {
        try {
            // isNull is true for a missing key or a JSON null, so any such key gives null instead
            // of a partial Project.
            if (jObj.isNull("id") || jObj.isNull("Name") || jObj.isNull("CreatorID") || jObj.isNull("IsActive") || jObj.isNull("Subdomain") || jObj.isNull("TierID"))
                return null;

            String id = jObj.getString("id");
            String name = jObj.getString("Name");
            String subdomain = jObj.getString("Subdomain");
            String creatorId = jObj.getString("CreatorID");
            boolean isActive = jObj.getBoolean("IsActive");
            String tierId = jObj.getString("TierID");

            // The constructor takes creatorId before name, unlike the order of the reads above.
            return new Project(id, creatorId, name, subdomain, tierId, isActive);

        } catch (JSONException e) {

            Logger.exception("DeserializeProject.fromJson", e);
            return null;

        }
    }

    @Override
    public Project fromJson(JSONArray jsonArray) {
        // Arrays are not parsed; this overload always returns null.
        return null;
    }
}
