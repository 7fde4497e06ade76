/*
 * Builds and wires every tracker service, then starts tracking once. The constructor creates each
 * service with a back-reference to this object, reads the first-install flag and registers the
 * ActivityTracker on the Application. start() then records a first launch or a regular launch and
 * turns on tracking. It also flushes pending events, schedules the config fetch (at once, or when
 * the registry reports readiness) and posts the adapter sync 30 seconds later. Services reach each
 * other through these public fields, so a service that uses another one during construction must
 * be created after it.
 */
package com.vellatia.sdk.tk_logger_sdk.tracker;

import android.app.Application;
import android.content.Context;
import android.os.StrictMode;

import com.vellatia.sdk.tk_logger_sdk.network.HttpRequester;
import com.vellatia.sdk.tk_logger_sdk.network.ListenerRegistry;
import com.vellatia.sdk.tk_logger_sdk.settings.PrefKey;
import com.vellatia.sdk.tk_logger_sdk.settings.SettingsManager;
import com.vellatia.sdk.tk_logger_sdk.settings.SharedPreferencesManager;
import com.vellatia.sdk.tk_logger_sdk.util.NetworkUtils;

public class TrackerSdk {

    /**
     * Guards started, so concurrent calls to start run its body only once.
     */
    public final Object stateLock = new Object();
    public final Context context;
    public final ListenerRegistry listenerRegistry;
    public final UserInfo userInfo;
    public final SharedPreferencesManager prefs;
    public final TrackService trackService;
    public final ConfigService configService;
    public final AdapterService adapterService;
    public final HeartbeatScheduler heartbeatScheduler;
    public final SessionService sessionService;
    public final DeviceInfoProvider deviceInfo;
    public final SessionInfo sessionInfo;
    public final HttpRequester httpClient;
    public final DatabaseAdapter databaseAdapter;
    public final ActivityTracker activityTracker;
    public SettingsManager remoteSettings;
    public long startTime = System.currentTimeMillis();
    public boolean started = false;

    /**
     * Flag for first install
     */
    public boolean firstInstall;
    public Context getContext() {
        return context;
    }

    public TrackerSdk(Context context) {
        // temporarily allow disk reads on this thread
        StrictMode.ThreadPolicy oldPolicy =
                StrictMode.allowThreadDiskReads();

        // The application context is kept. The lifecycle registration below casts it to
        // Application.
        this.context = context.getApplicationContext();
        this.listenerRegistry =  new ListenerRegistry(context);
        this.userInfo =  new UserInfo(this);
        this.prefs = new SharedPreferencesManager(this);
        this.remoteSettings = new SettingsManager(this);
        this.trackService = new TrackService(this);
        this.configService = new ConfigService(this);
        this.adapterService = new AdapterService(this);
        this.heartbeatScheduler = new HeartbeatScheduler(this);
        this.sessionService = new SessionService(this);
        // Created after sessionService because its constructor calls sessionService.startSession.
        this.deviceInfo = new DeviceInfoProvider(this);
        this.sessionInfo = new SessionInfo(this);
        this.httpClient = new HttpRequester();
        this.databaseAdapter = new DatabaseAdapter(this);
        new CrashHandler(this);

        // The first-install flag just below is read before start writes LAUNCHED_BEFORE, so it
        // reflects the state from before this process.
        this.activityTracker = new ActivityTracker(this);
        // find out if this is an app's first install
        this.firstInstall = !prefs.getValue(PrefKey.LAUNCHED_BEFORE, false);
        // register activity lifecycle callbacks
        ((Application) this.context).registerActivityLifecycleCallbacks(activityTracker);
        // restore strict mode policy
        StrictMode.setThreadPolicy(oldPolicy);
    }

    public void start() {
        synchronized(stateLock) {
            // Every later call returns here without doing anything.
            if (started) return;

            started = true;
            boolean launchedBefore = prefs.getValue(PrefKey.LAUNCHED_BEFORE, false);
            if (launchedBefore) {
                Logger.logDebug("CoreSDK", "Initializing SDK for launch");
                // track launch event
                trackService.trackLaunch();
            } else {
                Logger.logDebug("CoreSDK", "Initializing SDK for first launch");
                // Marks the app as launched and stores the init time. getAppInfo falls back to
                // that stored time when package info is unavailable.
                SharedPreferencesManager.putValue(PrefKey.LAUNCHED_BEFORE.key, Boolean.TRUE, prefs.prefs, null);
                // update the SDK initialization time
                SharedPreferencesManager.putValue("com.vellatia.sdk.sdk_init_time",
                        System.currentTimeMillis(), prefs.prefs, null);
                // track first launch event
                trackService.trackFirstLaunch();
                // The heartbeat is started only on this first-launch path.
                heartbeatScheduler.startHeartbeat();
            }

            // the tracking process started
            activityTracker.tracking = true;

            // in case there are old pending events and all other services are
            // ready as well
            trackService.flushAllEvents();
            // Flushes again each time the registry reports readiness. Unlike StartupListener,
            // nothing in the shown code removes this listener.
            listenerRegistry.listeners.add(this::flushEvents);

            // start the process gaining configurations only when the network
            // connection is on.
            if (NetworkUtils.isNetworkConnected(context)) {
                // ConfigService's counter is still 0 here, so the first fetch is posted with no
                // delay.
                configService.scheduleRetry();
            } else {
                listenerRegistry.listeners.add(new StartupListener(this));
            }

            // sync the adapters' information a bit later
            if (AdapterService.retryCount <= 10) {
                // The counter starts at 0, so this runs on the first start, and the first adapter
                // sync happens after 30 seconds.
                AdapterService.handler.postDelayed(adapterService, 30000L);
            }
        }
    }

    private void flushEvents() {
        trackService.flushAllEvents();
    }
}
