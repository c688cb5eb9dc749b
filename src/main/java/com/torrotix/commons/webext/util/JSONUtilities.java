/*
 * Reads typed values from a Jettison JSONObject. The getters share one lookup that returns null
 * for a null object, a null key, a missing key or a JSON null. Each getter then converts the value
 * or parses its text.
 */
package com.torrotix.commons.webext.util;

import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * Null-safe readers of JSON values: each returns null when the object is null, or when the key
 * is missing or holds JSON null.
 */
public class JSONUtilities {

    private static Object getValue(JSONObject json, String key) {
        // isNull is true both for a missing key and for JSON null, so opt runs only when a real
        // value is present.
        if (json == null || key == null || json.isNull(key)) {
            return null;
        }
        return json.opt(key);
    }

    /**
     * @return the value as text; numbers and booleans are given in their JSON form
     */
    public static String getStringFromJsonObject(JSONObject json, String key) {
        Object value = getValue(json, key);
        return value == null ? null : value.toString();
    }

    public static Integer getIntegerFromJsonObject(JSONObject json, String key) {
        Object value = getValue(json, key);
        // A number is narrowed with intValue, so 4.9 becomes 4; a string such as "42" is parsed
        // instead, and "4.5" throws NumberFormatException.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return value == null ? null : Integer.valueOf(value.toString());
    }

    public static Long getLongFromJsonObject(JSONObject json, String key) {
        Object value = getValue(json, key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null ? null : Long.valueOf(value.toString());
    }

    public static Boolean getBooleanFromJsonObject(JSONObject json, String key) {
        Object value = getValue(json, key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Text is true only for "true" in any case, so "yes" or "1" gives false rather than an
        // error.
        return value == null ? null : Boolean.valueOf(value.toString());
    }

    public static UUID getUUIDFromJsonObject(JSONObject json, String key) {
        String value = getStringFromJsonObject(json, key);
        // Malformed text makes UUID.fromString throw IllegalArgumentException.
        return value == null ? null : UUID.fromString(value);
    }

    public static JSONObject getJsonObjectFromJsonObject(JSONObject json, String key) {
        Object value = getValue(json, key);
        // A value of another type gives null here, not an exception.
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    public static JSONArray getJsonArrayFromJsonObject(JSONObject json, String key) {
        Object value = getValue(json, key);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    private JSONUtilities() {
    }
}
