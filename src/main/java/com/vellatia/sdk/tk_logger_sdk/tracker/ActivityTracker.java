package com.vellatia.sdk.tk_logger_sdk.tracker;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps track of the visible activities to detect when the app moves
 * between foreground and background.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    public final Object lock = new Object();
    public final TrackerSdk sdk;
    public final List<WeakReference<Activity>> activities = new ArrayList<>();
    public boolean sdkReady = false;
    public boolean tracking = false;

    public ActivityTracker(TrackerSdk sdk) {
        this.sdk = sdk;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        try {
            synchronized (lock) {
                // there are no active activities
                if (activities.size() == 0 && sdkReady) {
                    // track launch event and start eventing
                    sdk.trackService.trackLaunch();
                    sdk.sessionService.startSession();
                    // set state to in progress
                    tracking = true;
                }

                // append activity to the list
                if (detachActivity(activity, false)) {
                    // append weak reference
                    activities.add(new WeakReference<>(activity));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            synchronized (lock) {
                if (detachActivity(activity, false)) {
                    activities.add(new WeakReference<>(activity));

                    // app came to the foreground
                    if (activities.size() == 1 && sdkReady) {
                        // track launch event
                        sdk.trackService.trackLaunch();
                        sdk.sessionService.startSession();
                        // tracking process has started
                        tracking = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        try {
            synchronized (lock) {
                if (detachActivity(activity, false)) {
                    activities.add(new WeakReference<>(activity));

                    // app came to the foreground
                    if (activities.size() == 1 && sdkReady) {
                        sdk.trackService.trackLaunch();
                        sdk.sessionService.startSession();
                        tracking = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        try {
            synchronized (lock) {
                // activity already removed
                if (detachActivity(activity, true))
                    return;

                // app is moving to background
                if (activities.size() == 0 && tracking) {
                    sdkReady = true;
                    sdk.trackService.trackAppEnd();
                    tracking = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Looks up the activity in the tracked list. Can be called from background
     * thread.
     *
     * @param activity activity to look up
     * @param remove   whether a tracked activity should be removed from the list
     * @return true if the activity was not tracked, false otherwise
     */
    public final boolean detachActivity(Activity activity, boolean remove) {
        synchronized (lock) {
            Iterator<WeakReference<Activity>> iterator = activities.iterator();

            while (iterator.hasNext()) {
                if (iterator.next().get() == activity) {
                    if (remove)
                        iterator.remove();
                    return false;
                }
            }

            return true;
        }
    }
}
