/*
 * Serves as the public entry point: a process-wide singleton wraps one SdkCore and forwards each
 * call to the core's preference store, file storage, scheduler or per-feature services.
 * getInstance must run first, because only it builds and initializes the core, and every other
 * method reads that shared core. The setters write into the core's pushReporter, whose
 * baseUrlString later becomes the host in the request URLs. Requests go to the scheduler and
 * results come back through the Callback, but setUserId and fetchMails call back at once when
 * their check fails, before anything is scheduled.
 */
package com.vellatia.sdk.external;

import android.content.Context;

import com.vellatia.sdk.user.account.LoginRequest;
import com.vellatia.sdk.user.account.SignInRequest;
import com.vellatia.sdk.user.account.UserUpdateRequest;
import com.vellatia.sdk.core.SdkCore;
import com.vellatia.sdk.user.request.InboxRequest;
import com.vellatia.sdk.request.ApiRequest;
import com.vellatia.sdk.userservice.FileStorage;
import com.vellatia.sdk.userservice.PrefKey;
import com.vellatia.sdk.userservice.PreferenceHelper;
import com.vellatia.sdk.util.TextUtil;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

public class TKUserServiceSDK {

    public static final String VERSION = "4.2";

    private final SdkCore mSdkImpl;

    /**
     * 初始化
     */
    public static TKUserServiceSDK getInstance(Context context) {
        // This check runs on every call, even when the instance already exists, so a null context
        // always throws.
        if (context == null) {
            throw new IllegalArgumentException("No context specified");
        }
        // The lock makes creation happen at most once: only the first caller's context initializes
        // the core, and any later context is ignored.
        synchronized (sdkInstanceLock) {
            if (sdkInstance != null) {
                return sdkInstance;
            }
            SdkCore sdkCore = new SdkCore();
            sdkCore.init(context);
            sdkInstance = new TKUserServiceSDK(sdkCore);
            return sdkInstance;
        }
    }

    /**
     * 设置服务地址，为空时忽略
     *
     * @param baseUrlString 地址
     */
    public void setBaseUrlString(String baseUrlString) {
        if (TextUtil.isNotEmpty(baseUrlString)) {
            // Stored without validation; the request classes splice it into their URLs as the host
            // part.
            mSdkImpl.pushReporter.baseUrlString = baseUrlString;
        }
    }

    /**
     * 获取用户信息
     *
     * @return 用户信息 JSON 字符串，未保存时为 "{}"
     */
    public String getUserInfo() {
        PreferenceHelper prefs = mSdkImpl.prefs;
        return prefs.getValue(PrefKey.userInfo, "{}", prefs.preferences);
    }

    /**
     * Returns an empty string, not null, when no id is stored; login and fetchMails read the same
     * key with a null default instead.
     */
    public String getUserId() {
        PreferenceHelper prefs = mSdkImpl.prefs;
        return prefs.getValue(PrefKey.userId, "", prefs.preferences);
    }

    /**
     * 获取用户环境信息
     *
     * @return 用户环境 JSON 字符串，未保存时为 "{}"
     */
    public String getUserEnv() {
        PreferenceHelper prefs = mSdkImpl.prefs;
        return prefs.getValue(PrefKey.userEnv, "{}", prefs.preferences);
    }

    /**
     * 设置用户信息(不为空即可)
     *
     * @param customerUserId 用户ID
     */
    public void setCustomerUserId(String customerUserId) {
        if (TextUtil.isNotEmpty(customerUserId)) {
            mSdkImpl.pushReporter.customerUserId = customerUserId;
        }
    }

    /**
     * 设置AppsFlyer设备Id, 为空时忽略
     *
     * @param deviceId
     */
    public void setAppsflyerDeviceId(String deviceId) {
        if (TextUtil.isNotEmpty(deviceId)) {
            mSdkImpl.pushReporter.appsflyerDeviceId = deviceId;
        }
    }

    /**
     * 上报deviceToken
     */
    public void setDeviceToken(String deviceToken) {
        // Unlike the other setters, this one skips the emptiness check and passes the token
        // straight to reportPushToken.
        mSdkImpl.pushReporter.reportPushToken(deviceToken);
    }

    /**
     * 登录：优先使用已保存的用户Id，其次使用本地文件中保存的Id
     *
     * @param callback 回调
     */
    public void login(Callback callback) {
        PreferenceHelper prefs = mSdkImpl.prefs;
        String savedUserId = null;
        String userId = prefs.getValue(PrefKey.userId, null, prefs.preferences);
        ApiRequest request;
        if (TextUtil.isNotEmpty(userId)) {
            request = new LoginRequest(mSdkImpl, userId, callback);
        } else {
            FileStorage storage = mSdkImpl.fileStorage;
            // Fallback when preferences hold no id: an id read from the file at storage.filePath
            // is used if the file exists and the content is non-empty.
            File file = new File(storage.filePath);
            if (file.exists()) {
                savedUserId = storage.readFile(file);
            }
            // Example: with no stored id and no file, savedUserId stays null, so a SignInRequest
            // is built; a file holding an id yields a LoginRequest with that id.
            request = TextUtil.isNotEmpty(savedUserId)
                    ? new LoginRequest(mSdkImpl, savedUserId, callback)
                    : new SignInRequest(mSdkImpl, savedUserId, callback);
        }
        // Only hands the request to the scheduler; the result reaches the callback through the
        // request, not from this method.
        mSdkImpl.scheduler.execute(request);
    }

    /**
     * 更新用户信息
     *
     * @param userInfo jsonstring
     * @param callback 回调
     */
    public void updateUserInfo(String userInfo, Callback callback) {
        mSdkImpl.userInfoService.updateUserInfo(userInfo, callback);
    }

    /**
     * 第三方账号授权
     *
     * @param type     类型
     * @param snsId    账号数据
     * @param callback 回调
     */
    public void linkThirdPartyAccount(TKUserServiceThirdPartyType type, String snsId, Callback callback) {
        mSdkImpl.archiveService.bindSnsArchive(type, snsId, callback);
    }

    /**
     * 获取第三方账号存档
     *
     * @param type     类型
     * @param snsId    账号数据
     * @param callback 回调
     */
    public void fetchThirdPartyArchive(TKUserServiceThirdPartyType type, String snsId, Callback callback) {
        mSdkImpl.archiveService.getSnsArchive(type, snsId, callback);
    }

    /**
     * 获取存档
     *
     * @param callback 回调
     */
    public void fetchArchive(Callback callback) {
        mSdkImpl.archiveService.fetchArchive(callback);
    }

    /**
     * 同步存档
     *
     * @param callback 回调
     */
    public void syncArchive(Callback callback) {
        mSdkImpl.archiveService.uploadArchive(callback);
    }

    /**
     * 保存存档
     *
     * @param callback 回调
     */
    public void saveArchive(String archive, String summary, Callback callback) {
        // The service takes summary first and archive second, the reverse of this method's
        // parameter order.
        mSdkImpl.archiveService.saveArchive(summary, archive, callback);
    }

    /**
     * 同步用户Id, 为空时忽略
     *
     * @param userId 用户ID
     */
    public void syncUserId(String userId) {
        if (TextUtil.isNotEmpty(userId)) {
            // Only writes the preference; unlike setUserId, no request is sent.
            mSdkImpl.prefs.putValue(PrefKey.userId, userId);
        }
    }

    /**
     * 设置用户Id
     * 用户Id为空时回调 PARAMS_INVALID
     * @param userId
     * @param cb
     */
    public void setUserId(String userId, Callback cb) {
        // An id that fails isNotEmpty calls cb at once on the calling thread, so cb must not be
        // null.
        if (!TextUtil.isNotEmpty(userId)) {
            cb.onResult(TKUserServiceCode.PARAMS_INVALID, "user id is invalid.");
        } else {
            // A valid id is handed to the scheduler instead of being answered here.
            UserUpdateRequest request = new UserUpdateRequest(mSdkImpl, userId, cb);
            mSdkImpl.scheduler.execute(request);
        }
    }

    /**
     * 更新邮件状态
     *
     * @param json     邮件状态参数
     * @param callback 回调
     */
    public void updateMailStatus(Map<String, Object> json, Callback callback) {
        // The map is wrapped in a JSONObject; both overloads end in the same rewardMailService call.
        mSdkImpl.rewardMailService.sendMail(new JSONObject(json), callback);
    }

    public void updateMailStatus(JSONObject json, Callback callback) {
        mSdkImpl.rewardMailService.sendMail(json, callback);
    }


    /**
     * 领奖
     *
     * @param json     领奖参数
     * @param callback 回调
     */
    public void claimReward(Map<String, Object> json, Callback callback) {
        // Uses the same wrapping as updateMailStatus; both claimReward overloads end in
        // rewardMailService.claimReward.
        mSdkImpl.rewardMailService.claimReward(new JSONObject(json), callback);
    }

    public void claimReward(JSONObject json, Callback callback) {
        mSdkImpl.rewardMailService.claimReward(json, callback);
    }

    /**
     * 获取邮件，未登录时回调 USER_NOT_LOGIN
     */
    public void fetchMails(long ts, Callback callback) {
        PreferenceHelper prefs = mSdkImpl.prefs;
        // Mails need a logged-in user; the id comes from the same preference key that login and
        // syncUserId use.
        String userId = prefs.getValue(PrefKey.userId, null, prefs.preferences);
        if (!TextUtil.isNotEmpty(userId)) {
            callback.onResult(TKUserServiceCode.USER_NOT_LOGIN, "user not login.");
        } else {
            InboxRequest request = new InboxRequest(mSdkImpl, userId, callback);
            // Set before execute so the request carries ts when the scheduler runs it.
            request.latestReceivedTime = ts;
            mSdkImpl.scheduler.execute(request);
        }
    }


    private TKUserServiceSDK(SdkCore impl) {
        mSdkImpl = impl;
    }

    /**
     * Null until the first getInstance; read and written only while sdkInstanceLock is held.
     */
    private static TKUserServiceSDK sdkInstance;
    private static final Object sdkInstanceLock = new Object();
}
