package com.vellatia.sdk.tk_logger_sdk.external;

/**
 * 广告聚合标识
 */
public final class LoggerMediationProvider {
    /**
     * max 聚合平台
     */
    public static final String MAX = "max";

    /**
     * topon 聚合平台
     */
    public static final String TOPON = "topon";

    /**
     * Gromore 聚合平台
     */
    public static final String GROMORE = "gromore";

    /**
     * ironsource 聚合平台
     */
    public static final String IRONSOURCE = "ironsource";
}
