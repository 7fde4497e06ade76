/*
 * Sends one HTTP request over HttpURLConnection, writing the body as UTF-8 JSON and blocking until
 * the whole response body has been read. Any failure, from URL parsing to reading, reaches the
 * caller as an HttpException. The stream and the connection are released in every case.
 */
package com.vellatia.sdk.tk_logger_sdk.network;

import com.vellatia.sdk.tk_logger_sdk.tracker.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
Performs an HTTP request synchronously and returns the response body
*/
public class HttpRequester {

    /**
     * Returns the response body decoded as UTF-8, or null when the connection offers no stream. A
     * 4xx or 5xx status is not thrown; its body is returned like any other.
     */
    public String send(HttpRequest req) throws HttpException {

        String ret = null;
        InputStream is = null;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(req.url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(req.method);
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(20 * 1000);
            conn.setDefaultUseCaches(false);
            conn.setAllowUserInteraction(false);
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The fixed length must count UTF-8 bytes, not chars. A body of "é" is 1 char but 2
            // bytes, and a wrong length makes the stream reject the write.
            int length = req.body.getBytes(StandardCharsets.UTF_8).length;
            conn.setFixedLengthStreamingMode(length);
            PrintWriter out = new PrintWriter(new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8));
            out.print(req.body);
            // Closing the writer flushes the buffered body to the connection before the response
            // is requested.
            out.close();
            Logger.logInfo("Connection",
                    String.format("send request to %s with body is %s by %s method", req.url, req.body, req.method));
            try {
                int responseCode = conn.getResponseCode();
                // Codes 200 to 399 read the normal stream. Anything else reads the error stream,
                // which may be null.
                if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                    is = conn.getInputStream();
                } else {
                    is = conn.getErrorStream();
                }
                if (is != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[160 * 1000];
                    int count;
                    while ((count = is.read(buffer)) > 0) {
                        baos.write(buffer, 0, count);
                    }
                    ret = baos.toString("UTF-8");
                }
                Logger.logInfo("Connection", String.format("request to %s with code is %d and result is %s",
                    req.url, responseCode, ret));
                return ret;
            } catch (IOException e) {
                throw new HttpException(e);
            }
        } catch (Throwable e) {
            throw new HttpException(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e1) {
                    // do nothing
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
