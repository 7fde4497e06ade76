/*
 * Emits a heartbeat event on one background scheduler thread. startHeartbeat schedules it at the
 * interval taken from remote settings, and restartHeartbeat cancels any current schedule and
 * reschedules with a given interval. The latest future is kept in heartbeatFuture, which
 * TrackService cancels at app end.
 */
package com.vellatia.sdk.tk_logger_sdk.tracker;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HeartbeatScheduler {
    public final TrackerSdk sdk;
    public final ScheduledExecutorService executor;

    public ScheduledFuture heartbeatFuture;

    public HeartbeatScheduler(final TrackerSdk sdk) {
        this.sdk = sdk;
        this.executor = new ScheduledThreadPoolExecutor(1);
    }

    public void restartHeartbeat(int heartbeatInterval) {
        if (this.heartbeatFuture != null) {
            // Passing true interrupts a heartbeat that is running at that moment.
            this.heartbeatFuture.cancel(true);
        }
        // The interval is in seconds. A value of 0 or less leaves no heartbeat, so
        // restartHeartbeat(0) only stops the current one.
        if (heartbeatInterval >= 1) {
            // The first heartbeat comes one full interval after scheduling, and each later one
            // comes an interval after the previous run ends. With 30, runs happen at about 30 s,
            // 60 s and so on.
            this.heartbeatFuture = this.executor.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    trackHeartbeat();
                }
            }, heartbeatInterval, heartbeatInterval, TimeUnit.SECONDS);
        }
    }

    public void startHeartbeat() {
        // Unlike restartHeartbeat, this does not cancel an earlier schedule before storing the new
        // future.
        int heartbeatInterval = sdk.remoteSettings.getHeartbeatInterval();
        if (heartbeatInterval >= 1) {
            this.heartbeatFuture = this.executor.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    trackHeartbeat();
                }
            }, heartbeatInterval, heartbeatInterval, TimeUnit.SECONDS);
        }
    }

    private void trackHeartbeat() {
        final TrackService trackService = this.sdk.trackService;
        Logger.logInfo("TrackService", "maybe track heartbeat event");
        trackService.heartbeatTracker.logEvent("heartbeat");
    }
}
