package ro.daldalio.virtualcard.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ro.daldalio.virtualcard.activities.ActivityOpenFromPush;
import ro.daldalio.virtualcard.beacons.VCBeaconManager;

/**
 * Receives the buttons of the beacon notifications (opt in, opt out, stop, Bluetooth off/leave)
 * and hands the chosen "action" to VCBeaconManager. Opting in goes through ActivityOpenFromPush,
 * which first asks for Bluetooth.
 */
public class BeaconActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getIntExtra(VCBeaconManager.NOTIFICATION_OPT_KEY, 0) == VCBeaconManager.NOTIFICATION_OPT_IN) {
            context.startActivity(new Intent(context, ActivityOpenFromPush.class)
                    .putExtras(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        VCBeaconManager.processOptAction(context.getApplicationContext(), intent);
    }
}
