/*
 * Checked wrapper for a failed request; the status code is not kept.
 */
package com.vellatia.sdk.http;

public class HttpException extends Exception {
  public HttpException(int statusCode, Throwable cause) {
    super(cause);
  }
}
