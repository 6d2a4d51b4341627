package com.cyrizo.commons.library.models;

import org.json.JSONObject;

/**
 * Description: Json Parser interface
 */
public interface JsonParser {
    /**
     * Parses the internal attributes (if any) of a certain model class and returns a {@link JSONObject}
     *
     * @return new {@link JSONObject} instance
     */
    JSONObject toJson();

    /**
     * Populates internal attributes (if any) of a certain model class from JSON string
     *
     * @param json JSON string
     */
    void fromJson(String json);
}
