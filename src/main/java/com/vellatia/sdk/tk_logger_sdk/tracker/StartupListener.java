/*
 * Waits for the registry's ready callback, then starts the config fetch and unregisters itself so
 * it fires once.
 */
package com.vellatia.sdk.tk_logger_sdk.tracker;

import com.vellatia.sdk.tk_logger_sdk.network.ListenerRegistry;

public class StartupListener implements ListenerRegistry.Listener {
    public final TrackerSdk sdk;

    public StartupListener(TrackerSdk sdk) {
        this.sdk = sdk;
    }

    @Override
    public void onReady() {
        sdk.configService.scheduleRetry();
        sdk.listenerRegistry.listeners.remove(this);
    }
}
