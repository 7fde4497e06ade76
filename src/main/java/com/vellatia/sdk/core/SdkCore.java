/*
 * Central holder through which every service reaches the others. init must run before getContext
 * or any service is used. The services get the core as they are built, and some read from it while
 * they are constructed. appContext is static, so the most recent init sets it for every instance.
 */
package com.vellatia.sdk.core;

import android.content.Context;
import android.os.StrictMode;

import com.vellatia.sdk.http.HttpClient;
import com.vellatia.sdk.service.ArchiveService;
import com.vellatia.sdk.service.RewardMailService;
import com.vellatia.sdk.service.UserInfoService;
import com.vellatia.sdk.userservice.FileStorage;
import com.vellatia.sdk.userservice.PreferenceHelper;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public class SdkCore {
    public static Context appContext;

    public RewardMailService rewardMailService;
    public UserInfoService userInfoService;
    public ArchiveService archiveService;
    public ScheduledThreadPoolExecutor scheduler;
    public HttpClient httpClient;
    public DeviceInfoCollector deviceInfo;
    public PreferenceHelper prefs;
    public FileStorage fileStorage;
    public PushTokenReporter pushReporter;

    public SdkCore() {
    }

    public Context getContext() {
        return appContext;
    }

    public void init(Context context) {
        // Keeps the application context, not the caller's context, so no activity is held for the
        // life of the process.
        appContext = context.getApplicationContext();
        prefs = new PreferenceHelper(this);
        httpClient = new HttpClient(this);
        // This must follow the appContext assignment, because the DeviceInfoCollector constructor
        // reads getContext.
        deviceInfo = new DeviceInfoCollector(this);
        userInfoService = new UserInfoService(this);
        rewardMailService = new RewardMailService(this);
        archiveService = new ArchiveService(this);
        // One thread, so scheduled tasks run one at a time in submission order.
        scheduler = new ScheduledThreadPoolExecutor(1);
        fileStorage = new FileStorage();
        pushReporter = new PushTokenReporter(this);
        StrictMode.setThreadPolicy(StrictMode.allowThreadDiskReads());
    }
}
