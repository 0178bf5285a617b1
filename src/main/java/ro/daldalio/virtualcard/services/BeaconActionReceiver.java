package ro.daldalio.virtualcard.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ro.daldalio.virtualcard.beacons.VCBeaconManager;

/**
 * Receives the buttons of the beacon notifications (opt in, opt out, stop, Bluetooth off/leave)
 * and hands the chosen "action" to VCBeaconManager.
 */
public class BeaconActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        VCBeaconManager.processOptAction(context.getApplicationContext(), intent);
    }
}
