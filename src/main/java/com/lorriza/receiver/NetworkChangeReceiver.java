/*
 * Turns each received broadcast into a connected or disconnected flag and passes it to the one
 * listener held in a static field.
 */
package com.lorriza.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

import com.lorriza.utils.Connectivity;

public class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * Static, so every receiver instance shares it; a new listener replaces the old one, and null
     * clears it.
     */
    public static NetworkChangeListner networkChangeListner;

    public interface NetworkChangeListner {
        public void OnNetworkchangeDetected(boolean isConnected);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo networkInfo = Connectivity.getNetworkInfo(context);
        // A null NetworkInfo counts as disconnected; broadcasts that arrive while no listener is
        // set are dropped.
        boolean isConnected = networkInfo != null && networkInfo.isConnected();
        if (networkChangeListner != null) {
            networkChangeListner.OnNetworkchangeDetected(isConnected);
        }
    }

    public static void setOnNetworkchangeListner(NetworkChangeListner networkchangeListner) {
        NetworkChangeReceiver.networkChangeListner = networkchangeListner;
    }
}
