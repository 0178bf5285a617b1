package ro.daldalio.virtualcard.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ro.daldalio.virtualcard.beacons.VCBeaconManager;

/**
 * Registered by VCBeaconManager while beacon statistics wait for a connection; when the network
 * comes back it sends them again.
 */
public class ConnectivityStateBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!intent.getBooleanExtra("noConnectivity", false)) {
            VCBeaconManager.flushStatistics(context.getApplicationContext());
        }
    }
}
