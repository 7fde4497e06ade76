package com.vellatia.sdk.tk_logger_sdk.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.vellatia.sdk.tk_logger_sdk.util.NetworkUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens for connectivity changes and calls each listener when the network comes back.
 */
public class ListenerRegistry extends BroadcastReceiver {

    public interface Listener {
        void onReady();
    }

    // a listener may remove itself while being called
    public final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public ListenerRegistry(Context context) {
        context.getApplicationContext().registerReceiver(this,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (NetworkUtils.isNetworkConnected(context)) {
            for (Listener listener : listeners) {
                listener.onReady();
            }
        }
    }
}
