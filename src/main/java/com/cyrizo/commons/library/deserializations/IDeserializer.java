/*
 * Base for converting between JSON text and model objects. Subclasses supply the object form, the
 * array form and toJson, and the string form picks between the two readers by the body's first
 * non-blank character.
 */
package com.cyrizo.commons.library.deserializations;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a response body into T and T into a request body.
 */
public abstract class IDeserializer<T> {

    public abstract String toJson(T obj);

    public abstract T fromJson(JSONObject jsonObject) throws JSONException;

    public abstract T fromJson(JSONArray jsonArray) throws JSONException;

    /**
     * A body that starts with '[' (after white space) is read as an array, any other as an object.
     */
    public T fromJson(String json) throws JSONException {
        // Example: "  [ {...} ]" trims to start with '[' and goes to the array form. Any other
        // text, including a blank body, goes to the object form, where JSONObject rejects it with
        // JSONException.
        if (json.trim().startsWith("[")) {
            return fromJson(new JSONArray(json));
        }
        return fromJson(new JSONObject(json));
    }
}
