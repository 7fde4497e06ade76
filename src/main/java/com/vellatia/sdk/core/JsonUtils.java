/*
 * Static helpers for handling response data. readStream turns a stream into UTF-8 text. jsonToMap
 * and convertJsonValue call each other to turn a JSONObject tree into plain HashMaps, ArrayLists
 * and scalar values. parseJsonOrDefault wraps that conversion and returns the caller's fallback
 * when the JSON is malformed. decryptAes turns Base64 text into a plaintext string using a UTF-8
 * text key.
 */
package com.vellatia.sdk.core;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * The key's UTF-8 bytes must number 16, 24 or 32, or init throws InvalidKeyException. ECB mode
     * uses no IV, so the same key always maps the same block to the same output. A wrong key
     * usually shows up as a BadPaddingException from doFinal.
     */
    public static String decryptAes(String encryptedData, String secretKey)
            throws UnsupportedEncodingException, InvalidKeyException,
                   NoSuchAlgorithmException, BadPaddingException,
                   IllegalBlockSizeException, NoSuchPaddingException {

        // Convert encrypted data from Base64 to byte array
        byte[] encryptedBytes = Base64.decode(encryptedData, Base64.NO_WRAP);

        // Convert secret key to bytes
        byte[] keyBytes = secretKey.getBytes("UTF-8");
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");

        // Initialize AES/ECB/PKCS5Padding cipher
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec);

        // Decrypt the data
        byte[] decryptedBytes = cipher.doFinal(encryptedBytes);

        // Return decrypted string
        return new String(decryptedBytes, "UTF-8");
    }

    /**
     * JSONObject.NULL becomes Java null, nested objects become maps, and arrays become lists in
     * their original order. Strings, numbers and booleans pass through unchanged.
     */
    public static Object convertJsonValue(Object value) throws JSONException {
        if (value == JSONObject.NULL) {
            return null;
        } else if (value instanceof JSONObject) {
            return jsonToMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            if (array == null) {
                return new ArrayList();
            } else {
                ArrayList list = new ArrayList(array.length());

                for (int i = 0; i < array.length(); ++i) {
                    list.add(convertJsonValue(array.get(i)));
                }

                return list;
            }
        } else {
            return value;
        }
    }

    /**
     * A null stream gives null rather than an empty string. The stream is not closed here, so the
     * caller must close it.
     */
    public static String readStream(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return null;
        } else {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[16000];

            int count;

            // The bytes are gathered first and decoded once at the end, so a multi-byte UTF-8
            // character split across two 16000-byte reads still decodes correctly.
            while ((count = inputStream.read(buffer)) > 0) {
                byteArrayOutputStream.write(buffer, 0, count);
            }

            return byteArrayOutputStream.toString("UTF-8");
        }
    }

    /**
     * Only a JSONException selects the fallback, and the fallback map is returned as is, not
     * copied.
     */
    public static Map<String, Object> parseJsonOrDefault(String content, Map<String, Object> defaultValue) {
        Map<String, Object> result;
        try {
            JSONObject object = new JSONObject(content);
            result = jsonToMap(object);
        } catch (JSONException e) {
            result = defaultValue;
        }

        return result;
    }

    /**
     * Keys come back in the order the JSONObject's iterator yields them, and a HashMap keeps no
     * order. Values are converted recursively through convertJsonValue.
     */
    public static Map<String, Object> jsonToMap(JSONObject object) throws JSONException {
        HashMap map = new HashMap();
        Iterator keys = object.keys();

        while (keys.hasNext()) {
            String key = (String) keys.next();
            map.put(key, convertJsonValue(object.get(key)));
        }

        return map;
    }
}
