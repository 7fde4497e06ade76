package com.vellatia.sdk.tk_logger_sdk.network;

/**
Holds the request data
*/
public class HttpRequest {
    public String url;
    public String method;
    public String body;
}
