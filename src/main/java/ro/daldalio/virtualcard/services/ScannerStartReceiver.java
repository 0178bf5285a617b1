package ro.daldalio.virtualcard.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ro.daldalio.virtualcard.SerifulStelar;

/**
 * Fired by the 30-minute locator alarm of AppDelegate.startLocatorService: starts beacon
 * monitoring when it is not running (the application applies the configuration and back-off
 * checks).
 */
public class ScannerStartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (SerifulStelar.mBeaconManager == null) {
            ((SerifulStelar) context.getApplicationContext()).startBeaconMonitoringService();
        }
    }
}
