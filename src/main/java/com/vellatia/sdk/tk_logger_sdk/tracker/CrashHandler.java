/*
 * Installs a process-wide uncaught-exception handler that records an app-end event, waits three
 * seconds so pending events can be stored, then passes the crash to whichever handler was
 * installed before it, or ends the process if there was none.
 */
package com.vellatia.sdk.tk_logger_sdk.tracker;

import android.os.Process;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final Thread.UncaughtExceptionHandler previousHandler;
    public final TrackerSdk sdk;

    public CrashHandler(final TrackerSdk sdk) {
        this.sdk = sdk;
        // This is read before the replacement on the next line, so the earlier handler still
        // receives every crash.
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable ex) {
        this.sdk.trackService.trackAppEnd();
        // give the pending events time to be stored before the process dies
        try {
            Thread.sleep(3000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (this.previousHandler != null) {
            this.previousHandler.uncaughtException(thread, ex);
        } else {
            Process.killProcess(Process.myPid());
            System.exit(10);
        }
    }
}
