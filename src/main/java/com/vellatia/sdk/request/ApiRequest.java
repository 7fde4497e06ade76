/*
 * Sends API calls whose JSON body is AES-encrypted and whose replies are AES-decrypted, while
 * subclasses supply the URL, the plaintext body and the result handling. Each sending path first
 * calls encryptBody. It then passes that encrypted text to buildHeaders and wraps it as {"data":
 * ...} with wrapBody. run drives an HttpURLConnection itself and routes a success reply through
 * listener to onSuccess, or else to onError. execute goes through sdk.httpClient and returns the
 * reply with its data decrypted, and executeRaw sends the plain body without headers.
 */
package com.vellatia.sdk.request;

import android.text.TextUtils;
import android.util.Base64;

import com.vellatia.sdk.core.DeviceInfoCollector;
import com.vellatia.sdk.core.JsonUtils;
import com.vellatia.sdk.core.SdkCore;
import com.vellatia.sdk.external.Callback;
import com.vellatia.sdk.external.TKUserServiceCode;
import com.vellatia.sdk.external.TKUserServiceSDK;
import com.vellatia.sdk.http.HttpClient;
import com.vellatia.sdk.http.HttpException;
import com.vellatia.sdk.http.HttpRequest;
import com.vellatia.sdk.userservice.FileStorage;
import com.vellatia.sdk.userservice.PrefKey;
import com.ixlarex.colorblock.BuildConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiRequest extends BaseRequest{

    /**
     * Built once in the constructor; run hands it the reply's data field, and it decrypts and
     * parses that before calling onSuccess.
     */
    public final HttpClient.HttpCallback listener;

    public ApiRequest(SdkCore sdk, String path, Callback callback) {
        super(sdk, path, callback);

        this.listener = createListener();
    }

    /**
     * rawBody is the already encrypted body, which enters the digest only for non-GET methods. For
     * example, package "a.b", version "1.0", timestamp "12345" and a POST body "XYZ" give
     * "request_android_a.b_1.0_12345_XYZ", while a GET ends in "_". A null body on POST
     * concatenates as "null".
     */
    public final Map<String, String> buildHeaders(String method, String rawBody) {
            Map<String, String> headers = new HashMap<>();
            DeviceInfoCollector.AppInfo appInfo = this.sdk.deviceInfo
                    .getAppInfo();
            String packageName = appInfo.packageName;
            String appVersion = appInfo.versionName;
            int versionCode = BuildConfig.VERSION_CODE;
            // The same timestamp string is used in the digest input and in the Timestamp header.
            String timestamp = String.valueOf(System.currentTimeMillis());
            String requestData = packageName + "_" + appVersion + "_" + timestamp  + "_" + (method.equals("GET") ? "" : rawBody);

            // Request-Id: Base64 of the hex MD5 digest of the request data
            String encodedData = "";
        try {
            requestData = "request_android_" + requestData;
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(requestData.getBytes("UTF-8"));
            byte[] messageDigest = digest.digest();
            StringBuilder hexString = new StringBuilder(2 * messageDigest.length);
            for (byte b : messageDigest) {
                // Masking turns the signed byte into 0..255 (byte -1 becomes 255, "ff"), and the
                // leading zero keeps every byte at two hex digits, so the 16-byte MD5 gives 32
                // characters.
                int n = b & 255;
                if (n < 16) {
                    hexString.append("0");
                }
                hexString.append(Integer.toHexString(n));
            }
            requestData = hexString.toString();
                // The Base64 encodes the hex text rather than the raw digest, so 32 ASCII
                // characters become 44 Base64 characters.
                encodedData = Base64.encodeToString(requestData.getBytes("UTF-8"), Base64.NO_WRAP);
            } catch (Exception e) {
            }

        // If hashing throws, encodedData keeps its initial value and the header is still sent.
        headers.put("Request-Id", encodedData);
        headers.put("Platform", "android");
        headers.put("Bundle-Id", packageName);
        headers.put("Client-Version", appVersion);
        headers.put("Timestamp", timestamp);
        headers.put("App-Name", appInfo.appName);
        headers.put("Sdk-Version", TKUserServiceSDK.VERSION);
            headers.put("Content-Type", "application/json; charset=utf-8");

        return headers;
    }

    /**
     * Encrypts the UTF-8 bytes of getBody with AES/ECB/PKCS5Padding and returns Base64 without
     * line breaks. Padding rounds the output up to the next multiple of 16 bytes, so a 20-byte
     * body gives 32 bytes and then 44 characters. It returns null when getBody is null or any step
     * throws, for example when the key is not 16, 24 or 32 bytes long.
     */
    public final String encryptBody() {
            String body = getBody();
            if (body != null) {
                try {
                    byte[] bodyData = body.getBytes("UTF-8");
                    byte[] keyData = "REPLACE_WITH_KEY".getBytes("UTF-8");
                    SecretKeySpec key = new SecretKeySpec(keyData, "AES");
                    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                    cipher.init(Cipher.ENCRYPT_MODE, key);
                    byte[] encryptedData = cipher.doFinal(bodyData);
                    return Base64.encodeToString(encryptedData, Base64.NO_WRAP);
                } catch (Exception e) {
                    return null;
                }
            }
        return null;
    }

    /**
     * Returns null for a null or empty body, so the send paths write no request body; otherwise it
     * returns {"data":"<body>"}.
     */
    public final String wrapBody(String body)
    {
            if (!TextUtils.isEmpty(body)) {
                JSONObject object = new JSONObject();
                try {
                    object.put("data", body);
                } catch (JSONException e) {
                }
                return object.toString();
            }
        return null;
    }

    /**
     * The response text is the encrypted data field, decrypted with the same key as execute. An
     * exception thrown inside onSuccess is also caught here and reported as onError(-1, ...).
     */
    public final HttpClient.HttpCallback createListener()
    {
            return new HttpClient.HttpCallback() {
                @Override
                public void onResponse(int responseCode, String responseText) {
                    try {
                        String decodeData = JsonUtils.decryptAes(responseText, "REPLACE_WITH_KEY");
                        JSONObject json = new JSONObject(decodeData);
                        onSuccess(responseCode, json);
                    } catch (Exception e) {
                        ApiRequest.this.onError(-1, "Unable parse the remote response");
                    }
                }
            };

    }
    /**
     * Subclasses override this for other verbs; with "GET", buildHeaders leaves the body out of
     * Request-Id.
     */
    public String getMethod() {
            return "POST";
        }

    public abstract String getUrl();

    /**
     * Returns the plaintext payload; null means no body is sent.
     */
    public abstract String getBody();

    public abstract void onSuccess(int responseCode, JSONObject responseJson);

    /**
     * Receives the server's "code" and "message", or the HTTP status (-1 if none was read) with an
     * empty text when run fails.
     */
    public abstract void onError(int responseCode, String responseText);


    /**
     * Expects data.user.user_id, and a missing one throws JSONException before anything is stored;
     * remote_config is optional. It writes the user id to prefs and to the shared file, then
     * writes the user and config JSON, and finally clears the pre-login user info.
     */
    public void saveUser(JSONObject data) throws JSONException {
            JSONObject userResult = data.getJSONObject("user");
            JSONObject configResult = data.optJSONObject("remote_config");

            String userId = userResult.getString("user_id");
            if (userId != null) {
                this.sdk.prefs.putValue(PrefKey.userId, userId);
                FileStorage fileStorage = sdk.fileStorage;
                try {
                    // The file path comes from FileStorage; writeFile replaces any earlier
                    // content, and a failure here does not stop the pref writes.
                    File file = new File(fileStorage.filePath);
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    fileStorage.writeFile(file, userId);
                } catch (Exception e) {
                }
            }

            this.sdk.prefs.putValue(PrefKey.userInfo, userResult.toString());
            if (configResult != null) {
                this.sdk.prefs.putValue(PrefKey.userEnv, configResult.toString());
            }

            this.sdk.prefs.preferences.edit()
                    .remove(PrefKey.beforeLoginUserInfo.name).apply();
    }


    /**
     * Runs synchronously on the calling thread with the same encrypt, header and wrap steps as
     * run. The reply must hold a string "data", which is decrypted and put back as a string, not
     * as a parsed object. Parse and crypto failures become HttpException(-1, e), and the reply's
     * "code" is not checked here.
     */
    public JSONObject execute() throws HttpException
    {
        final String encryptedData = encryptBody();

        final Map<String, String> headers = buildHeaders(getMethod(), encryptedData);

        HttpRequest.Builder builder = new HttpRequest.Builder<>();
        builder.url = getUrl();
        builder.method = getMethod();
        builder.body = wrapBody(encryptedData);
        builder.headers = headers;
        HttpRequest httpRequest = new HttpRequest<>(builder);

        String response = this.sdk.httpClient.execute(httpRequest);
        try
        {
            JSONObject json = new JSONObject(response);

            String encodeData = json.getString("data");
            String decodeData = JsonUtils.decryptAes(encodeData, "REPLACE_WITH_KEY");
            json.put("data", decodeData);
            return json;
        }catch (JSONException | InvalidKeyException | NoSuchAlgorithmException |
                NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException e) {
            throw new HttpException(-1, e);
        }
    }


    /**
     * Sends the plaintext body with no encryption and no headers, and returns the reply unchanged.
     */
    public String executeRaw() throws HttpException
    {
        HttpRequest.Builder builder = new HttpRequest.Builder<>();
        builder.url = getUrl();
        builder.method = getMethod();
        builder.body = getBody();
        HttpRequest httpRequest = new HttpRequest<>(builder);

        return this.sdk.httpClient.execute(httpRequest);
    }


    /**
     * Does blocking network I/O on the calling thread, and onSuccess and onError run on that same
     * thread.
     */
    @Override
    public void run() {
        final String encryptedData = encryptBody();
        final Map<String, String> headers = buildHeaders(getMethod(), encryptedData);
        final String url = getUrl();
        final String method = getMethod();
        final String body = wrapBody(encryptedData);

        // Stays -1 when a failure happens before the status is read, which is then what onError
        // receives.
        int responseCode = -1;
        InputStream stream = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(20000);
            connection.setDefaultUseCaches(false);
            connection.setAllowUserInteraction(false);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            connection.setDoInput(true);
            if (headers.size() > 0) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            if (body != null) {
                connection.setDoOutput(true);
                // The fixed length is the UTF-8 byte count, which matches what the writer sends
                // even for multi-byte characters.
                connection.setFixedLengthStreamingMode(body.getBytes(StandardCharsets.UTF_8).length);
                PrintWriter writer = new PrintWriter(new OutputStreamWriter(connection.getOutputStream(),
                        StandardCharsets.UTF_8));
                writer.print(body);
                // Closing flushes the body and must happen before getResponseCode.
                writer.close();
            }
            responseCode = connection.getResponseCode();
            // Statuses 200–399 read the normal stream; 400 and above read the error stream, where
            // getInputStream would throw.
            stream = responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream()
                    : connection.getErrorStream();

            // The server answers with {"code", "data", "message"}; only code 200 carries data
            String responseText = JsonUtils.readStream(stream);
            JSONObject json = new JSONObject(responseText);
            int code = json.optInt("code", -1);
            String data = json.optString("data", "{}");
            String message = json.optString("message", "");
            if (code == TKUserServiceCode.SUCCESS.getCode()) {
                listener.onResponse(code, data);
            } else {
                // Reports the server's own code and message, not the HTTP status.
                onError(code, message);
            }
        } catch (Throwable e) {
            // Any failure, including network, JSON or I/O errors, ends here with the HTTP status
            // read so far.
            onError(responseCode, "");
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
