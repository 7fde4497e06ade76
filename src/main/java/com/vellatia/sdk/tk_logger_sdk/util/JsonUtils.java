package com.vellatia.sdk.tk_logger_sdk.util;

import com.vellatia.sdk.tk_logger_sdk.tracker.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json utility class.
 *
 */
public class JsonUtils {

    private static final String TAG = "JsonUtils";

    /**
     * Converts a JSONObject to a Map.
     * <p>
     * This method iterates through all keys in the JSONObject and converts
     * their values using fromJsonValue to properly handle nested JSONObjects
     * and JSONArrays, converting them to their Map and List equivalents
     * respectively.
     * </p>
     *
     * @param json The JSONObject to convert
     * @return A Map containing the data from the JSONObject
     * @throws JSONException If there's an error accessing the JSONObject's values
     */
    public static Map<String, Object> toMap(final JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keysItr = json.keys();

        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = json.get(key);

            map.put(key, fromJsonValue(value));
        }

        return map;
    }

    /**
     * Converts a JSONArray to a List.
     * <p>
     * This method creates a new ArrayList with the same size as the input
     * JSONArray and converts each element using fromJsonValue.
     * </p>
     * @param jsonArray The JSONArray to convert
     * @return A List containing the data from the JSONArray
     * @throws JSONException If there's an error accessing the JSONArray's values
     */
    public static List toList(final JSONArray jsonArray) throws JSONException {
        if (jsonArray == null) {
            return new ArrayList();
        }

        List list = new ArrayList(jsonArray.length());

        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);

            list.add(fromJsonValue(value));
        }

        return list;
    }

    /**
     * Converts a JSON string to a Map.
     * <p>
     * This method attempts to parse the input JSON string into a JSONObject
     * and then converts it to a Map. If the conversion fails, it logs the error
     * and returns the provided default map.
     * </p>
     * @param json The JSON string to convert
     * @param defaultMap The default Map to return if conversion fails
     * @return A Map containing the parsed JSON, or the default map if parsing fails
     */
    public static Map<String, Object> parseMap(
            final String json,
            final Map<String, Object> defaultMap) {
        try {
            JSONObject jsonObject = new JSONObject(json);

            return JsonUtils.toMap(jsonObject);
        } catch (JSONException e) {
            Logger.logError("JSONUtils", "Failed to convert json string '" + json + "' to map", e);
            return defaultMap;
        }
    }

    /**
     * Converts a Map to a JSON string.
     *
     * @param map The Map to convert to JSON
     * @param defaultString The default string to return if conversion fails
     * @return A JSON string representation of the map
     */
    public static String toJsonString(final Map<String, Object> map, final String defaultString) {
        try {
            final JSONObject jsonMap = new JSONObject();
            if (map != null) {
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    jsonMap.put(entry.getKey(), toJsonValue(entry.getValue()));
                }
            }
            return jsonMap.toString();
        } catch (JSONException e) {
            Logger.logError(TAG, "Failed to convert map '" + map + "' to JSON string.", e);
            return defaultString;
        }
    }

    /**
     * Converts a Java object to its JSON value, the reverse of fromJsonValue: Maps become
     * JSONObjects and Collections JSONArrays, nested ones included. Other values are returned as-is.
     *
     * @param value The Java object to convert
     * @return The JSON value equivalent of the Java object
     * @throws JSONException If a nested value can't be put into JSON
     */
    public static Object toJsonValue(Object value) throws JSONException {
        if (value instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                json.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
            }
            return json;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJsonValue(item));
            }
            return array;
        }
        return value;
    }

    /**
     * Converts a JSON value to its corresponding Java object.
     * <p>
     * This helper method handles the conversion of JSON values to their Java
     * equivalents, specifically handling JSONObject.NULL, JSONObjects (to Map),
     * and JSONArrays (to List). Other values are returned as-is.
     * </p>
     * @param value The JSON value to convert
     * @return The Java object equivalent of the JSON value
     * @throws JSONException If there's an error processing nested JSON structures
     */
    public static Object fromJsonValue(Object value) throws JSONException {
        if (value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            return JsonUtils.toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return JsonUtils.toList((JSONArray) value);
        }
        return value;
    }
}
