/*
 * Performs one blocking HTTP exchange per execute call. The URL, method, headers and optional body
 * come from an HttpRequest, and the response text is returned for success and error statuses
 * alike. Any failure becomes an HttpException, and the connection is disconnected every time.
 */
package com.vellatia.sdk.http;

import com.vellatia.sdk.core.JsonUtils;
import com.vellatia.sdk.core.SdkCore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpClient {

  public HttpClient(SdkCore core) {
  }

  public String execute(HttpRequest request) throws HttpException {
    String body = null;
    String url = request.url;
    String method = request.method;
    String payload = request.body;
    Map<String, String> requestHeaders = request.headers;
    // Stays -1 if the failure comes before a status is received, for example on a connect timeout.
    int statusCode = -1;
    HttpURLConnection connection = null;
    InputStream stream = null;

    try {
      connection = (HttpURLConnection)(new URL(url)).openConnection();
      connection.setRequestMethod(method);
      connection.setConnectTimeout(30000);
      connection.setReadTimeout(20000);
      connection.setDefaultUseCaches(false);
      connection.setAllowUserInteraction(false);
      connection.setUseCaches(false);
      connection.setInstanceFollowRedirects(true);
      connection.setDoInput(true);
      if (requestHeaders != null && requestHeaders.size() > 0) {
        for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
          connection.setRequestProperty(entry.getKey(), entry.getValue());
        }
      }

      // Output is enabled only when a body exists, so GET-style requests send none.
      if (payload != null) {
        connection.setDoOutput(true);
        // The length is counted in UTF-8 bytes, not characters: "é" is one char but two bytes. A
        // mismatch here would make the write fail.
        connection.setFixedLengthStreamingMode(payload.getBytes(StandardCharsets.UTF_8).length);
        PrintWriter pw = new PrintWriter(new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8));
        pw.print(payload);
        pw.close();
      }

      statusCode = connection.getResponseCode();
      // Statuses 200 to 399 are read from the input stream and all others from the error stream. A
      // null error stream makes readStream return null, so the returned body is null.
      stream = statusCode >= HttpURLConnection.HTTP_OK && statusCode < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
      body = JsonUtils.readStream(stream);
    } catch (Throwable th) {
      throw new HttpException(statusCode, th);
    } finally {
      if (stream != null) {
        try {
          stream.close();
        } catch (IOException e) {
          // An exception thrown here replaces any exception already on its way out of the try
          // block.
          throw new HttpException(statusCode, e);
        }
      }

      if (connection != null) {
        connection.disconnect();
      }

    }

    return body;
  }

  public interface HttpCallback {
    void onResponse(int responseCode, String responseText);
  }
}
