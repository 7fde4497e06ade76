package com.vellatia.sdk.util;

import android.text.TextUtils;

/**
 * Utility class to help with some operations on text.
 */
public class TextUtil {

    /**
     * Tests whether a given string is not empty, that is neither {@code null} nor the empty string.
     *
     * @param str The input string to test. May be {@code null}.
     * @return {@code false} if the string is null or empty, {@code true} otherwise.
     */
    public static boolean isNotEmpty(final String str) {
        return !TextUtils.isEmpty(str);
    }

    public static final int ZERO = 0;
}
