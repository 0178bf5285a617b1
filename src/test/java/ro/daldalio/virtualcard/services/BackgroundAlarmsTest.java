/*
 * Checks the alarms the app schedules through AlarmManager and the deferred upload of beacon
 * statistics. fire() finds the first scheduled alarm whose PendingIntent targets a given receiver
 * class, sends it and idles the main looper, failing when none matches. Each test therefore first
 * calls the app code that schedules the alarm. The statistics test takes the network down through
 * ConnectivityManager's shadow, flushes a row, and restores the network through the app's own
 * NetworkCallback.
 */
package ro.daldalio.virtualcard.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import ro.daldalio.virtualcard.AppTestBase;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.beacons.VCBeaconManager;
import ro.daldalio.virtualcard.data.VCBeaconEvent;
import ro.daldalio.virtualcard.utils.AppDelegate;
import stubserver.BeaconHandlers;
import stubserver.Store;

/** The locator and background-location alarms, and statistics kept until the network returns. */
public class BackgroundAlarmsTest extends AppTestBase {
    SerifulStelar app;
    AlarmManager am;

    @Before
    public void setUpApp() {
        app = (SerifulStelar) RuntimeEnvironment.getApplication();
        am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Cleared so the locator test can see the alarm create the manager.
        SerifulStelar.mBeaconManager = null;
    }

    void fire(Class<?> receiver) throws Exception {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            // getComponent() is read without a null check, so every alarm scanned before a match
            // must hold an explicit component.
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                a.operation.send();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no alarm for " + receiver.getSimpleName());
    }

    @Test
    public void locatorAlarmStartsBeaconMonitoring() throws Exception {
        // Search allowed and zero refusals: the start-up gating in BeaconMonitoringTest lets
        // monitoring begin under these settings.
        SerifulStelar.shouldSearchForBeacons = true;
        SerifulStelar.notifyIncrementBeacon = 0;
        AppDelegate.startLocatorService(app);
        fire(ScannerStartReceiver.class);
        assertNotNull(SerifulStelar.mBeaconManager);
    }

    @Test
    public void backgroundAlarmKeepsLastLocation() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(44.43);
        fix.setLongitude(26.1);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        // With no active screen, isGoneInBackground schedules the background-location alarm that
        // is fired next.
        SerifulStelar.activeActivities = 0; // the last screen has stopped
        app.isGoneInBackground(app);
        fire(LocationRequestBackground.class);
        // The receiver must keep the provider's fix object itself, not a copy.
        assertSame(fix, SerifulStelar.lastLocation);
    }

    @Test
    public void statisticsWaitOfflineAndUploadWhenNetworkReturns() throws Exception {
        Store.User user = server.store.addUser("Ion", "stats" + System.nanoTime() + "@example.com", "secret1", false, 0);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is reported as disconnected Wi-Fi before anything is flushed or
        // uploaded.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        SerifulStelar.userId = user.id;
        // Writes a notification-opened event with value 31 for the userId set just above. The
        // server later reports it as the row prefix id;3;31;.
        new VCBeaconEvent(VCBeaconEvent.EVENT_TYPE_NOTIFICATION_OPENED, System.currentTimeMillis() / 1000, 31).flush(app);
        app.getSharedPreferences("prefsFile", Context.MODE_PRIVATE).edit().clear().putString("token", server.store.issueToken(user))
                .putInt("userId", user.id).putBoolean("sendBeaconData", true).commit();
        app.onCreate(); // offline: the rows wait for the network
        // Offline, the pending-upload flag read from prefs stays true and the server receives
        // nothing.
        assertTrue(SerifulStelar.sendBeaconData);
        assertTrue(BeaconHandlers.statistics(server.store, user.id).isEmpty());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The app's own callback (WorkManager may register one of its own for its network constraint).
        ConnectivityManager.NetworkCallback appCallback = shadowOf(cm).getNetworkCallbacks().stream()
                .filter(c -> c.getClass().getName().startsWith(VCBeaconManager.class.getName())).findFirst().get();
        // onAvailable is called directly, as the system would call it on connecting.
        appCallback.onAvailable(ShadowNetwork.newInstance(1));
        // Clearing the flag marks the upload as done. The callback must then be unregistered and
        // the pref written false.
        waitUntil(() -> !SerifulStelar.sendBeaconData, 5000);
        assertTrue(BeaconHandlers.statistics(server.store, user.id).get(0).startsWith(user.id + ";3;31;"));
        assertFalse(shadowOf(cm).getNetworkCallbacks().contains(appCallback));
        assertFalse(app.getSharedPreferences("prefsFile", Context.MODE_PRIVATE).getBoolean("sendBeaconData", true));
    }
}
