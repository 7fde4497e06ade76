/*
 * Carries url, method, headers and body from a Builder into HttpClient.execute. The constructor
 * copies references, so later changes to the builder's header map still show.
 */
package com.vellatia.sdk.http;

import java.util.Map;

public class HttpRequest<T> {
  public String url;
  public String method;
  public Map<String, String> headers;
  public final String body;

  public HttpRequest(HttpRequest.Builder<T> builder) {
    this.url = builder.url;
    this.method = builder.method;
    this.headers = builder.headers;
    this.body = builder.body;
  }

  public static class Builder<T> {
    public String url;
    public String method;
    public Map<String, String> headers;
    public String body;

    public Builder() {
    }
  }
}
