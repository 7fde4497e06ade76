package com.vellatia.sdk.core;

import android.content.Context;
import android.os.StrictMode;

import com.vellatia.sdk.http.HttpClient;
import com.vellatia.sdk.service.AnalyticsService;
import com.vellatia.sdk.service.CacheService;
import com.vellatia.sdk.service.LogService;
import com.vellatia.sdk.userservice.FileStorage;
import com.vellatia.sdk.userservice.PreferenceHelper;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public class SdkCore {
    public static Context appContext;

    public CacheService cache;
    public AnalyticsService analytics;
    public LogService logger;
    public ScheduledThreadPoolExecutor scheduler;
    public HttpClient httpClient;
    public DeviceInfoCollector deviceInfo;
    public PreferenceHelper prefs;
    public FileStorage idProvider;
    public PushTokenReporter pushReporter;

    public SdkCore() {
    }

    public Context getContext() {
        return appContext;
    }

    public void init(Context context) {
        appContext = context.getApplicationContext();
        prefs = new PreferenceHelper(this);
        httpClient = new HttpClient(this);
        deviceInfo = new DeviceInfoCollector(this);
        analytics = new AnalyticsService(this);
        cache = new CacheService(this);
        logger = new LogService(this);
        scheduler = new ScheduledThreadPoolExecutor(1);
        idProvider = new FileStorage();
        pushReporter = new PushTokenReporter(this);
        StrictMode.setThreadPolicy(StrictMode.allowThreadDiskReads());
    }
}
