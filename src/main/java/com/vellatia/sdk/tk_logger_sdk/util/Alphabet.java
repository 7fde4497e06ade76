package com.vellatia.sdk.tk_logger_sdk.util;

/**
 * Characters of the random part of the customer user id.
 */
public class Alphabet {

    public static final char[] chars =
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
}
