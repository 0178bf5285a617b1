/*
 * Scheduling and receiving side of one repeating broadcast alarm. setAlarm and closeAlarm build
 * the same PendingIntent, so either one can replace or cancel what the other made. Each firing
 * runs onReceive, which keeps the newest last known fix across the enabled providers without
 * requesting a new one.
 */
package ro.daldalio.virtualcard.services;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import ro.daldalio.virtualcard.SerifulStelar;

/**
 * Background location alarm: while the app is in the background it periodically stores the
 * device's last known location in SerifulStelar.lastLocation. The period is prefsFile
 * "background_location_time" (set to a day on beacon opt-in).
 */
public class LocationRequestBackground extends BroadcastReceiver {
    /**
     * Shared by scheduling, cancelling and every firing; alarms set under a different code could
     * not be cancelled through these methods.
     */
    private static final int REQUEST_CODE = 1257;

    public static void setAlarm(SerifulStelar app) {
        long interval = app.getSharedPreferences("prefsFile", Context.MODE_PRIVATE)
                .getLong("background_location_time", AlarmManager.INTERVAL_HOUR);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        PendingIntent sender = getPendingIntent(app);
        // Cancels any earlier schedule first, so repeated calls leave only the new period in
        // place.
        am.cancel(sender);
        // RTC does not wake the device, the first firing comes one interval from now, and the
        // system may shift each inexact firing.
        am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + interval, interval, sender);
    }

    public static void closeAlarm(SerifulStelar app) {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        am.cancel(getPendingIntent(app));
    }

    private static PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent(context, LocationRequestBackground.class);
        return PendingIntent.getBroadcast(context, REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Either fine or coarse permission is enough; with neither, the stored location is left
        // unchanged.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : lm.getProviders(true)) {
            Location l = lm.getLastKnownLocation(provider);
            // The newest fix by timestamp wins whatever its accuracy, and providers with no fix
            // are skipped.
            if (l != null && (best == null || l.getTime() > best.getTime())) {
                best = l;
            }
        }
        // The previous value stays when no provider has a fix.
        if (best != null) {
            SerifulStelar.lastLocation = best;
        }
    }
}
