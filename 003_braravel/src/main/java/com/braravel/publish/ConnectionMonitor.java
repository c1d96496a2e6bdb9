/*
 * Broadcast receiver for connectivity changes. When no active network is connected, it tells the
 * publisher, which posts the news on its own handler.
 */
package com.braravel.publish;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Watches connectivity changes and tells the publisher when no network is connected any more.
 */
class ConnectionMonitor extends BroadcastReceiver {
    final RTMPPublisher publisher;

    ConnectionMonitor(RTMPPublisher publisher, Context context) {
        this.publisher = publisher;
        // Registering in the constructor means that creating the monitor starts the listening.
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null active network counts as disconnected as well.
        if (info == null || !info.isConnected()) {
            publisher.postDisconnected();
        }
    }
}
