/*
 * Checked exception that wraps the underlying cause of a failed HTTP send.
 */
package com.vellatia.sdk.tk_logger_sdk.network;

public class HttpException extends Exception {
    public HttpException(Throwable t) {
        super(t);
    }
}
