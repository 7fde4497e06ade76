package com.vellatia.sdk.tk_logger_sdk.external;

import android.content.Context;
import android.text.TextUtils;

import com.vellatia.sdk.tk_logger_sdk.settings.SharedPreferencesManager;
import com.vellatia.sdk.tk_logger_sdk.tracker.Logger;
import com.vellatia.sdk.tk_logger_sdk.tracker.TrackService;
import com.vellatia.sdk.tk_logger_sdk.tracker.TrackerSdk;
import com.vellatia.sdk.tk_logger_sdk.tracker.UserInfo;
import com.vellatia.sdk.tk_logger_sdk.util.JsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TKLoggerSDK 负责打点接口实现
 */
public class TKLoggerSDK {

    /**
     * SDK Version
     */
    public static final String VERSION = "6.0";

    /**
     * sdkInstance 共享实例
     */
    private static TKLoggerSDK sdkInstance;

    /**
     * sdkInstancesLock 锁
     */
    private static final Object sdkInstancesLock = new Object();

    private final TrackerSdk sdk;

    // constructors
    private TKLoggerSDK(TrackerSdk sdk) {
        this.sdk = sdk;
    }

    /**
     * TKLoggerSDK sdk 实例
     * @param context android Context
     */
    public static TKLoggerSDK getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("No context specified");
        }
        synchronized (sdkInstancesLock) {
            if (sdkInstance != null) {
                return sdkInstance;
            }

            TrackerSdk trackerSdk = new TrackerSdk(context);
            sdkInstance = new TKLoggerSDK(trackerSdk);
            return sdkInstance;
        }
    }

    /**
     * 初始化TKLoggerSDK
     */
    public void initializeSDK(){
        sdk.start();
    }

    /**
     * flush SDK
     * 如果想立即发送之前的数据到服务器，您可以主动调用该方法
     */
    public void flush(){
        TrackService trackService = sdk.trackService;
        Logger.logDebug("TrackService", "flush behaviors");
        trackService.behaviorTracker.flush();
    }

    /**
     * getters and setters
     */

    /**
     * getCustomerUserId 获取id
     */
    public String getCustomerUserId(){
        return sdk.sessionInfo.customerUserId;
    }

    /**
     * getObfuscatedAccountId 获取obfuscatedAccountId
     */
    public String getObfuscatedAccountId() {
        String userId = sdk.userInfo.userId;
        // 最多保留前 64 个字符
        return TextUtils.isEmpty(userId) ? "unknown" : userId.substring(0, Math.min(userId.length(), 64));
    }

    /**
     * getObfuscatedProfileId 获取obfuscatedProfileId
     */
    public String getObfuscatedProfileId(){
        String profileId = sdk.sessionInfo.customerUserId;
        return TextUtils.isEmpty(profileId) ? "unknown" : profileId;
    }

    /**
     * setAdjustDeviceId 设置adjustDeviceId
     * @param adjustDeviceId adjust 的 DeviceId
     */
    public void setAdjustDeviceId(String adjustDeviceId){
        UserInfo userInfo = sdk.userInfo;
        userInfo.adjustDeviceId = adjustDeviceId;
        SharedPreferencesManager.putValue("com.vellatia.sdk.adjust_device_id", adjustDeviceId, userInfo.sdk.prefs.prefs, null);
    }

    /**
     * setAppsflyerDeviceId 设置appsflyerDeviceId
     * @param appsflyerDeviceId Appsflyer 的 DeviceId
     */
    public void setAppsflyerDeviceId(String appsflyerDeviceId){
        sdk.userInfo.appsflyerDeviceId = appsflyerDeviceId;
    }

    /**
     * setBaseUrlString 设置 baseUrlString
     * @param baseUrlString baseUrlString
     */
    public void setBaseUrlString(String baseUrlString){
        sdk.userInfo.baseUrlString = baseUrlString;
    }

    /**
     * setDebugMode 设置是否调试模式
     * @param isDebug true：调试模式; false：非调试
     */
    public void setDebugMode(boolean isDebug){
        sdk.userInfo.debugMode = isDebug;
    }

    /**
     * 设置版本
     * @param registerVersion 版本号
     */
    public void setUserRegisterVersion(String registerVersion){
        sdk.userInfo.registerVersion = registerVersion;
    }

    /**
     * 设置用户注册时间
     * @param registerTime 注册时间
     */
    public void setUserRegisterTime(long registerTime){
        sdk.userInfo.registerTime = registerTime;
    }

    /**
     * 设置用户id
     * @param userId 用户id
     */
    public void setUserId(String userId){
        sdk.userInfo.userId = userId;
    }

    /**
     * 设置用户组信息
     * @param userGroup 用户组信息
     */
    public void setUserGroup(String userGroup){
        sdk.userInfo.userGroup = userGroup;
    }

    /**
     * setVerboseLogging 设置是否详细日志
     * @param isVerbose true: 详细日志; false: 屏蔽详细日志的显示
     */
    public void setVerboseLogging(boolean isVerbose){
        Logger.debug = isVerbose;
    }

    /**
     * public api
     * logEvent 的重载方法，用于打点属性参数
     * @param event 自定义事件名称
     * @param params 自定义事件属性参数
     */
    public void logEvent(String event, Map<String, Object> params){
        sdk.trackService.trackCustomEvent(event, params);
    }

    /**
     * setAdMediation 设置自定义广告聚合SDK
     * @param adMediation 自定义广告聚合SDK
     */
    public void setAdMediation(String adMediation){
        sdk.userInfo.adMediation = adMediation;
    }

    /**
     * logEvent 的重载方法，用于打点属性参数
     * @param event 自定义事件名称
     * @param properties 自定义参数（json格式）
     */
    public void logEvent(String event,String properties){
        Map<String, Object> params = JsonUtils.parseMap(properties, new HashMap<>());
        sdk.trackService.trackCustomEvent(event, params);
    }

    /**
     * logPurchase 的重载方法，用于打点属性参数
     * @param event 自定义事件名称
     * @param purchase 自定义参数（json格式）
     */
    public void logPurchase(String event, String purchase) {
        Map<String, Object> params = JsonUtils.parseMap(purchase, new HashMap<>());
        sdk.trackService.trackPurchase(event, params);
    }

    /**
     * logPurchase 的重载方法，用于打点属性参数
     * @param event 自定义事件名称
     * @param signature google 预定义signature
     * @param purchase google 预定义purchase
     * @param skuDetails google 预定义skuDetails
     */
    public void logPurchase(String event, String signature, String purchase, String skuDetails) {
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("dev_env", "android");
        properties.put("signature", signature);
        properties.put("purchase", purchase);
        properties.put("sku_details", skuDetails);
        sdk.trackService.trackPurchase(event, properties);
    }

    /**
     * logPurchase 的重载方法，用于打点属性参数
     * @param event 自定义事件名称
     * @param signature google 预定义signature
     * @param purchase google 预定义purchase
     * @param products 此处为多product的信息
     */
    public void logPurchase(String event, String signature, String purchase, List<TKProduct> products) {
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("dev_env", "android");
        properties.put("signature", signature);
        properties.put("purchase", purchase);
        properties.put("product_details", products);
        sdk.trackService.trackPurchase(event, properties);
    }

    /**
     * logAdImpression 的重载方法，用于打点属性参数
     * @param adPlatform 广告平台（admob，Applovin ...)
     * @param adUnitId 广告单元ID
     * @param adFormat 广告类型 (inter,banner,rewarded,native)
     * @param adPlacement 广告展示位置
     * @param revenue 收益
     * @param currency 币种, 例如："USD"
     */
    public void logAdImpression(String adPlatform,
                                String adUnitId, String adFormat,
                                String adPlacement,
                                double revenue, String currency){
        sdk.trackService.trackMonetization("imp", adFormat, adUnitId, adPlatform, adPlacement, revenue, currency);
    }

    /**
     * logAdImpression 的重载方法，用于打点属性参数
     * @param adPlatform 广告平台（admob，Applovin ...)
     * @param adUnitId 广告单元ID
     * @param adFormat 广告类型 (inter,banner,rewarded,native)
     * @param adPlacement 广告展示位置
     * @param revenue 收益
     */
    public void logAdImpression(String adPlatform,
                                String adUnitId, String adFormat,
                                String adPlacement,
                                double revenue){
        logAdImpression(adPlatform, adUnitId, adFormat, adPlacement, revenue, "USD");
    }

    /**
     * logAdClick 的重载方法，用于打点属性参数
     * @param adPlatform 广告平台（admob，Applovin ...)
     * @param adUnitId 广告单元ID
     * @param adFormat 广告类型 (inter,banner,rewarded,native)
     * @param adPlacement 广告展示位置
     * @param revenue 收益
     * @param currency 币种, 例如："USD"
     */
    public void logAdClick(String adPlatform,
                           String adUnitId, String adFormat,
                           String adPlacement,
                           double revenue, String currency){
        sdk.trackService.trackMonetization("click", adFormat, adUnitId, adPlatform, adPlacement, revenue, currency);
    }

    /**
     * logAdClick 的重载方法，用于打点属性参数
     * @param adPlatform 广告平台（admob，Applovin ...)
     * @param adUnitId 广告单元ID
     * @param adFormat 广告类型 (inter,banner,rewarded,native)
     * @param adPlacement 广告展示位置
     * @param revenue 收益
     */
    public void logAdClick(String adPlatform,
                           String adUnitId, String adFormat,
                           String adPlacement,
                           double revenue){
        logAdClick(adPlatform, adUnitId, adFormat, adPlacement, revenue, "USD");
    }

}
