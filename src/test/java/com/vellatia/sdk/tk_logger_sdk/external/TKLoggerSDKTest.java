/*
 * Runs the logging SDK end to end under Robolectric against a local StubServer that records each
 * upload by path, then checks what arrived. restart mimics a new process: it stops the old
 * heartbeat and clears the static instance, the cached preferences and the retry counters and
 * queues of the config and adapter services, while the app's files and preferences stay. tracker
 * exposes the internal TrackerSdk so tests reach its handlers, settings and heartbeat. Results are
 * awaited by polling with until or by idling a handler's looper, which also lets a test advance
 * delayed retries and flushes by a set duration.
 */
package com.vellatia.sdk.tk_logger_sdk.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxMediatedNetworkInfo;
import com.applovin.sdk.AppLovinSdk;
import com.vellatia.sdk.tk_logger_sdk.service.BehaviorService;
import com.vellatia.sdk.tk_logger_sdk.settings.SettingsManager;

import com.vellatia.sdk.tk_logger_sdk.settings.SharedPreferencesManager;
import com.vellatia.sdk.tk_logger_sdk.tracker.AdapterService;
import com.vellatia.sdk.tk_logger_sdk.tracker.ConfigService;
import com.vellatia.sdk.tk_logger_sdk.tracker.HeartbeatScheduler;
import com.vellatia.sdk.tk_logger_sdk.tracker.TrackerSdk;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TKLoggerSDKTest {
    StubServer server;
    Application app;
    TKLoggerSDK logger;

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        app = RuntimeEnvironment.getApplication();
        // what an installed app has and Robolectric leaves unset
        app.getApplicationInfo().sourceDir = new File(app.getFilesDir(), "base.apk").getPath();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.3.1";
        logger = restart();
    }

    @After
    public void tearDown() throws Exception {
        tracker().heartbeatScheduler.executor.shutdownNow();
        server.stop();
    }

    // a new process: the old one's heartbeat ends, the SDK's static state starts over, the app's files stay
    TKLoggerSDK restart() throws Exception {
        // Null on the first call from setUp, when no heartbeat exists yet.
        if (logger != null) {
            tracker().heartbeatScheduler.executor.shutdownNow();
        }
        Field instance = TKLoggerSDK.class.getDeclaredField("sdkInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Static fields outlive the instance, so cached preferences, retry counts and queued
        // retries are cleared to make the next instance start like a new process.
        SharedPreferencesManager.defaultPrefs = null;
        ConfigService.retryCount = 0;
        ConfigService.handler.removeCallbacksAndMessages(null);
        AdapterService.retryCount = 0;
        AdapterService.handler.removeCallbacksAndMessages(null);
        TKLoggerSDK sdk = TKLoggerSDK.getInstance(app);
        sdk.setBaseUrlString("localhost:" + server.port);
        return sdk;
    }

    TrackerSdk tracker() throws Exception {
        Field field = TKLoggerSDK.class.getDeclaredField("sdk");
        field.setAccessible(true);
        return (TrackerSdk) field.get(logger);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void until(String what, Check condition) throws Exception {
        // Polls up to 1000 times at 10 ms, about ten seconds in all, before failing with the
        // awaited thing's name.
        for (int i = 0; i < 1000; i++) {
            if (condition.ok()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out waiting for " + what);
    }

    // the events that reached a path, in order
    List<JSONObject> events(String path) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        // Flattens each upload's events array, keeping upload order and then order within an
        // upload, so list positions follow send order.
        for (JSONObject upload : server.received(path)) {
            JSONArray events = upload.getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                result.add(events.getJSONObject(i));
            }
        }
        return result;
    }

    List<String> names(String path) throws Exception {
        List<String> result = new ArrayList<>();
        for (JSONObject event : events(path)) {
            result.add(event.getString("event_name"));
        }
        return result;
    }

    boolean settingsArrived() {
        // Tests treat this stored flag as the sign that remote settings were fetched.
        return app.getSharedPreferences("com.vellatia.sdk.preferences.logger", 0)
                .getBoolean("com.vellatia.sdk.fetch_setting_before", false);
    }

    void startAndWaitForSettings() throws Exception {
        logger.initializeSDK();
        until("settings", this::settingsArrived);
    }

    static JSONObject named(List<JSONObject> events, String name) throws Exception {
        for (JSONObject event : events) {
            if (event.getString("event_name").equals(name)) {
                return event;
            }
        }
        throw new AssertionError("no event " + name + " in " + events);
    }

    static void idle(Handler handler) {
        // Runs every message already due on the handler's looper; delayed messages stay queued
        // until a test calls idleFor.
        shadowOf(handler.getLooper()).idle();
    }

    @Test
    public void startRecordsLaunchesFlushesPendingEventsAndFetchesSettings() throws Exception {
        assertThrows(IllegalArgumentException.class, () -> TKLoggerSDK.getInstance(null));
        // Logged before initializeSDK, this purchase is held and sent once the SDK starts.
        logger.logPurchase("coin_pack", "{\"price\": 99}");
        startAndWaitForSettings();
        until("first_launch", () -> names("etl/v7/user").contains("first_launch"));
        until("pending purchase", () -> names("etl/v7/mone").contains("coin_pack"));
        // The first user upload carries the same customer id the SDK reports.
        assertEquals(logger.getCustomerUserId(), server.received("etl/v7/user").get(0).getString("customer_user_id"));
        assertFalse(tracker().remoteSettings.isEventEnabled("debug_probe"));

        logger = restart();
        // After a restart the start is recorded as launch, and first_launch still appears only
        // once since the saved state survives.
        logger.initializeSDK();
        until("launch", () -> names("etl/v7/user").contains("launch"));
        assertEquals(1, Collections.frequency(names("etl/v7/user"), "first_launch"));
    }

    @Test
    public void startedOfflineFetchesSettingsAndFlushesWhenTheNetworkComesBack() throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, starting neither fetches settings nor uploads.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        logger.initializeSDK();
        TrackerSdk tracker = tracker();
        // Idling both lifecycle handlers runs what is due, still sending nothing while offline.
        idle(tracker.trackService.lifecycleTracker.handler);
        idle(tracker.trackService.lifecycleTracker.flushHandler);
        assertTrue(server.received("etl/v7/user").isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The connectivity broadcast is delivered on the main looper, which must be idled before
        // the settings fetch and launch upload go out.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        until("settings", this::settingsArrived);
        until("first_launch", () -> names("etl/v7/user").contains("first_launch"));
    }

    @Test
    public void adapterInfoIsSentOncePerAppVersion() throws Exception {
        AppLovinSdk applovin = AppLovinSdk.getInstance(app);
        // No SDK key and no mediated networks: the first attempt sends nothing and leaves a retry
        // queued.
        applovin.sdkKey = null;
        applovin.mediatedNetworks.clear();
        logger.initializeSDK();
        Looper looper = AdapterService.handler.getLooper();
        // Advancing the shared looper by 30 seconds runs any retries due in that time.
        shadowOf(looper).idleFor(Duration.ofSeconds(30));
        assertTrue(server.received("etl/adapter-info").isEmpty());

        // the SDK key came later: the retry sends
        applovin.sdkKey = "sdk-key";
        // This time the retry finds a key and one network and sends one report whose fields mirror
        // that network's info.
        applovin.mediatedNetworks.add(new MaxMediatedNetworkInfo("Google AdMob", "GoogleMediationAdapter", "23.1.0", "23.1.0.0"));
        shadowOf(looper).idleFor(Duration.ofSeconds(30));
        List<JSONObject> sent = server.received("etl/adapter-info");
        assertEquals(1, sent.size());
        JSONObject adapter = sent.get(0).getJSONArray("adapters").getJSONObject(0);
        assertEquals("Google AdMob", adapter.getString("sdk_name"));
        assertEquals("GoogleMediationAdapter", adapter.getString("adapter_name"));
        assertEquals("23.1.0", adapter.getString("sdk_version"));
        assertEquals("23.1.0.0", adapter.getString("adapter_version"));

        // Same app version after a restart: the report is not sent again.
        logger = restart();
        logger.initializeSDK();
        shadowOf(looper).idleFor(Duration.ofSeconds(30));
        assertEquals(1, server.received("etl/adapter-info").size());

        // A new version name makes the next start send a second report.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.3.2";
        logger = restart();
        logger.initializeSDK();
        shadowOf(looper).idleFor(Duration.ofSeconds(30));
        assertEquals(2, server.received("etl/adapter-info").size());
    }

    @Test
    public void settersShowInTheUploadedEvents() throws Exception {
        logger.setUserId("player-7");
        logger.setUserGroup("whales");
        logger.setUserRegisterVersion("1.2.0");
        logger.setUserRegisterTime(1767225600000L);
        logger.setAppsflyerDeviceId("af-9");
        logger.setAdjustDeviceId("adj-3");
        logger.setAdMediation(LoggerMediationProvider.MAX);
        // Debug mode sends events to the etl-dev paths and fetches settings from mone-dev.
        logger.setDebugMode(true);
        logger.setVerboseLogging(true);
        logger.initializeSDK();
        until("first_launch", () -> names("etl-dev/v7/user").contains("first_launch"));
        JSONObject launch = named(events("etl-dev/v7/user"), "first_launch");
        assertEquals("player-7", launch.getString("user_id"));
        assertEquals("whales", launch.getString("user_group"));
        assertEquals("1.2.0", launch.getString("user_register_version"));
        assertEquals(1767225600000L, launch.getLong("user_register_time"));
        assertEquals("af-9", launch.getString("appsflyer_device_id"));
        assertEquals("adj-3", launch.getString("adjust_device_id"));
        // The adjust id is also stored in the logger's preferences.
        assertEquals("adj-3", app.getSharedPreferences("com.vellatia.sdk.preferences.logger", 0)
                .getString("com.vellatia.sdk.adjust_device_id", null));
        until("settings from the dev host", () -> !server.received("mone-dev/v8/get_config").isEmpty());
        assertFalse(ShadowLog.getLogsForTag("TrackService").isEmpty());

        logger.setVerboseLogging(false);
        ShadowLog.clear();
        // An ad click's event name is its format plus _click, and it carries the mediation set
        // earlier, written as max.
        logger.logAdClick("applovin", "unit-2", "inter", "level_end", 0.4);
        until("ad click", () -> names("etl-dev/v7/mone").contains("inter_click"));
        assertEquals("max", named(events("etl-dev/v7/mone"), "inter_click").getString("ad_mediation"));
        assertTrue(ShadowLog.getLogsForTag("TrackService").isEmpty());
    }

    @Test
    public void idsOfTheCustomerAndTheAccount() throws Exception {
        String customer = logger.getCustomerUserId();
        // Customer id form: package name, a run of digits and eight letters or digits, joined by
        // underscores.
        assertTrue(customer, customer.matches(Pattern.quote(app.getPackageName()) + "_\\d+_[A-Za-z0-9]{8}"));
        assertEquals(customer, logger.getObfuscatedProfileId());
        // The profile id mirrors the customer id, while the account id reads unknown until a user
        // id is set.
        assertEquals("unknown", logger.getObfuscatedAccountId());
        // A 72-character user id comes back as its first 64 characters.
        logger.setUserId("p-" + "9".repeat(70));
        assertEquals("p-" + "9".repeat(62), logger.getObfuscatedAccountId());

        logger = restart();
        // The customer id is kept across a restart, not generated again.
        assertEquals(customer, logger.getCustomerUserId());
    }

    @Test
    public void behaviorEventsWaitForTheSettingsAndObeyThem() throws Exception {
        logger.logEvent("level_start", Collections.singletonMap("level", 3));
        logger.logEvent("debug_probe", "{\"probe\": 1}");
        // This flush comes before the SDK is started, and even after settings arrive nothing is
        // sent until the next flush.
        logger.flush();
        startAndWaitForSettings();
        assertTrue(server.received("etl/v7/event").isEmpty());

        // After the next flush the kept level_start and shop_open go out in log order, while
        // debug_probe and cheat_detected never do.
        logger.logEvent("cheat_detected", "{}");
        logger.logEvent("shop_open", "{\"offer\": {\"gems\": [5, 10]}}");
        logger.flush();
        until("behaviors", () -> names("etl/v7/event").contains("shop_open"));
        assertEquals(Arrays.asList("level_start", "shop_open"), names("etl/v7/event"));
        // Map properties become top-level fields of the event.
        assertEquals(3, named(events("etl/v7/event"), "level_start").getInt("level"));
        // nested properties stay JSON
        assertEquals(10, named(events("etl/v7/event"), "shop_open").getJSONObject("offer").getJSONArray("gems").getInt(1));
    }

    @Test
    public void behaviorsGoInBatchesAtTheThresholdOrAfterTheDelay() throws Exception {
        // Forty-five queued events go out as three uploads, the first holding 20, so 20, 20 and 5.
        for (int i = 0; i < 45; i++) {
            logger.logEvent("tap", "{}");
        }
        startAndWaitForSettings();
        BehaviorService behaviors = tracker().trackService.behaviorTracker;
        logger.flush();
        idle(behaviors.handler);
        idle(behaviors.flushHandler);
        assertEquals(3, server.received("etl/v7/event").size());
        assertEquals(45, events("etl/v7/event").size());
        assertEquals(20, server.received("etl/v7/event").get(0).getJSONArray("events").length());

        // Starting from an empty queue, the 20th swipe reaches the threshold and triggers the
        // fourth upload without a flush.
        for (int i = 0; i < 20; i++) {
            logger.logEvent("swipe", "{}");
            idle(behaviors.handler);
            idle(behaviors.flushHandler);
            assertEquals(i < 19 ? 3 : 4, server.received("etl/v7/event").size());
        }
        // A lone event goes out once the flush looper is advanced 15 seconds; it is the 66th
        // event, after 45 taps and 20 swipes.
        logger.logEvent("pinch", "{}");
        idle(behaviors.handler);
        shadowOf(behaviors.flushHandler.getLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(Collections.singletonList("pinch"), names("etl/v7/event").subList(65, 66));
    }

    @Test
    public void failedUploadsAndSettingsAreRetried() throws Exception {
        // Port 1 on this machine refuses connections, so the first settings fetch fails.
        logger.setBaseUrlString("localhost:1");
        logger.initializeSDK();
        idle(ConfigService.handler);
        assertFalse(settingsArrived());
        logger.setBaseUrlString("localhost:" + server.port);
        // A retry queued within 15 seconds then fetches from the restored url.
        shadowOf(ConfigService.handler.getLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(settingsArrived());

        BehaviorService behaviors = tracker().trackService.behaviorTracker;
        // A failed behavior upload keeps its events, and the next flush to a working url sends
        // them.
        logger.setBaseUrlString("localhost:1");
        logger.logEvent("level_start", "{}");
        logger.flush();
        idle(behaviors.handler);
        idle(behaviors.flushHandler);
        logger.setBaseUrlString("localhost:" + server.port);
        logger.flush();
        until("kept behavior", () -> names("etl/v7/event").contains("level_start"));
    }

    @Test
    public void purchasesAndAdRevenue() throws Exception {
        logger.initializeSDK();
        // Three purchases, two impressions and one click make the six revenue events awaited
        // below.
        logger.logPurchase("gem_pack", "{\"order_id\": \"o-1\"}");
        logger.logPurchase("gem_sub", "sig-1", "{\"token\": \"t-1\"}", "{\"sku\": \"gems\"}");
        TKProduct product = new TKProduct();
        product.setProductId("gems_100");
        product.setPrice(990000L);
        logger.logPurchase("bundle", "sig-2", "{\"token\": \"t-2\"}", Collections.singletonList(product));
        // Impressions are named by format plus _imp; without a currency argument the event carries
        // USD.
        logger.logAdImpression("admob", "unit-1", "banner", "home", 0.02, "EUR");
        logger.logAdImpression("admob", "unit-1", "native", "home", 0.01);
        logger.logAdClick("applovin", "unit-2", "inter", "level_end", 0.5, "EUR");
        until("revenue", () -> events("etl/v7/mone").size() == 6);
        List<JSONObject> sent = events("etl/v7/mone");
        assertEquals("o-1", named(sent, "gem_pack").getString("order_id"));
        assertEquals("sig-1", named(sent, "gem_sub").getString("signature"));
        // SKU details pass through as the raw string given, not as parsed JSON.
        assertEquals("{\"sku\": \"gems\"}", named(sent, "gem_sub").getString("sku_details"));
        assertTrue(named(sent, "bundle").getString("product_details").contains("gems_100"));
        JSONObject impression = named(sent, "banner_imp");
        assertEquals("admob", impression.getString("ad_platform"));
        assertEquals("unit-1", impression.getString("ad_unit_id"));
        assertEquals("EUR", impression.getString("currency_code"));
        assertEquals(0.02, impression.getDouble("revenue"), 0);
        assertEquals("USD", named(sent, "native_imp").getString("currency_code"));
        assertEquals("applovin", named(sent, "inter_click").getString("ad_platform"));
    }

    @Test
    public void backgroundEndsThePlayAndForegroundStartsASession() throws Exception {
        startAndWaitForSettings();
        // A resumed activity starts the heartbeat, which uploads to the play path.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start().resume();
        until("heartbeat", () -> names("etl/v7/play").contains("heartbeat"));
        // The shadow clock jumps five minutes, which app_end reports as a play time of 300000 ms.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        logger.logEvent("level_start", "{}");

        // Going to the background sends app_end, flushes pending behaviors and cancels the
        // heartbeat.
        activity.pause().stop();
        until("app_end", () -> names("etl/v7/user").contains("app_end"));
        assertEquals(300000, named(events("etl/v7/user"), "app_end").getLong("play_time"));
        until("behaviors flushed", () -> names("etl/v7/event").contains("level_start"));
        assertTrue(tracker().heartbeatScheduler.heartbeatFuture.isCancelled());

        long foreground = System.currentTimeMillis();
        // Returning to the foreground sends launch and schedules a fresh heartbeat.
        activity.start().resume();
        until("launch", () -> names("etl/v7/user").contains("launch"));
        assertFalse(tracker().heartbeatScheduler.heartbeatFuture.isCancelled());
        logger.logEvent("shop_open", "{}");
        logger.flush();
        until("shop_open", () -> names("etl/v7/event").contains("shop_open"));
        // Session time is counted from the new foreground start, so it cannot exceed the time
        // since then.
        long inSession = named(events("etl/v7/event"), "shop_open").getLong("milisecs_in_session");
        assertTrue(inSession <= System.currentTimeMillis() - foreground);
    }

    @Test
    public void heartbeatFollowsTheRemoteInterval() throws Exception {
        HeartbeatScheduler heartbeat = tracker().heartbeatScheduler;
        SettingsManager settings = tracker().remoteSettings;
        // An interval of 5 schedules a heartbeat whose next run is more than 3 seconds away, so
        // the unit is seconds.
        settings.applyRemoteSettings(new JSONObject("{\"sdk_heartbeat_interval\": 5}"));
        ScheduledFuture<?> every5 = heartbeat.heartbeatFuture;
        assertTrue(every5.getDelay(TimeUnit.SECONDS) > 3);
        // Reapplying the same interval keeps the existing future instead of rescheduling.
        settings.applyRemoteSettings(new JSONObject("{\"sdk_heartbeat_interval\": 5}"));
        assertSame(every5, heartbeat.heartbeatFuture);
        // An interval of 0 cancels the heartbeat but leaves the cancelled future in the field.
        settings.applyRemoteSettings(new JSONObject("{\"sdk_heartbeat_interval\": 0}"));
        assertTrue(every5.isCancelled());
        assertSame(every5, heartbeat.heartbeatFuture);
    }
}
