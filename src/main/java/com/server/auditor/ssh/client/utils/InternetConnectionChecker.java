/*
 * Reads the active network state once, synchronously, and reports whether it is connected by
 * posting the callback to the activity's UI thread. When called from the UI thread, runOnUiThread
 * invokes the callback before check returns.
 */
package com.server.auditor.ssh.client.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class InternetConnectionChecker {

    /**
     * Calls back on the main thread with whether a network is connected.
     */
    public static void check(Activity activity, Function1<Boolean, Unit> callback) {
        ConnectivityManager manager =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        boolean isAvailable = network != null && network.isConnected();
        activity.runOnUiThread(() -> callback.invoke(isAvailable));
    }
}
