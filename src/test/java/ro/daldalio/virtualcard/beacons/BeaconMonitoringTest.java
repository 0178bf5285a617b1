/*
 * Exercises beacon monitoring in the application class against the stub server. It covers start-up
 * gating by prefs, ranging through didEnterRegion and didRangeBeaconsInRegion called directly, the
 * two-action prompt posted as notification 1, its accept and refuse paths, and the statistics rows
 * the server receives. reset() nulls VCBeaconManager's static manager field by reflection and
 * SerifulStelar.mBeaconManager, and adds a user with a unique email, so each test starts without a
 * leftover manager. startApp writes the prefs a synced user keeps and reruns onCreate. range
 * reports region entry, then the beacon list, then idles the main looper so posted work runs
 * before the asserts.
 */
package ro.daldalio.virtualcard.beacons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.os.Looper;

import com.google.android.gms.location.Geofence;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ro.daldalio.virtualcard.AppTestBase;
import ro.daldalio.virtualcard.MainActivity;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.activities.ActivityOpenFromPush;
import ro.daldalio.virtualcard.database.BeaconStatisticsTable;
import ro.daldalio.virtualcard.offline.LoginActivity;
import ro.daldalio.virtualcard.services.GeofenceBroadcastReceiver;
import ro.daldalio.virtualcard.services.GeofenceEntryTest;
import stubserver.BeaconHandlers;
import stubserver.Store;

/** Beacon start-up, the opt-in prompt, ranging a store's beacons and the statistics they leave. */
public class BeaconMonitoringTest extends AppTestBase {
    /**
     * The single proximity UUID used by every beacon and region built here. The login test expects
     * the seed to list exactly this value.
     */
    static final String UUID = "20CAE8A0-A9CF-11E3-A5E2-0800200C9A65";

    SerifulStelar app;
    NotificationManager nm;
    Store.User user;

    @Before
    public void reset() throws Exception {
        app = (SerifulStelar) RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // manager is a private static field. Clearing it lets tests assert that getInstance()
        // stays null until fence entry or ranging creates one.
        Field manager = VCBeaconManager.class.getDeclaredField("manager");
        manager.setAccessible(true);
        manager.set(null, null);
        SerifulStelar.mBeaconManager = null;
        // System.nanoTime in the address keeps each test's user distinct within the shared server
        // store.
        user = server.store.addUser("Ana", "beacons" + System.nanoTime() + "@example.com", "secret1", false, 0);
    }

    /** The state a synced user's app keeps, then the process start that reads it. */
    void startApp(boolean shouldSearch, int refusals) {
        // clear() drops keys left by earlier tests. refusals goes into notifyIncrementBeacon,
        // which the start-up gating reads.
        app.getSharedPreferences("prefsFile", Context.MODE_PRIVATE).edit().clear()
                .putString("token", server.store.issueToken(user)).putInt("userId", user.id)
                .putBoolean("shouldSearchForBeacons", shouldSearch).putInt("notifyIncrementBeacon", refusals).commit();
        app.onCreate();
    }

    static Beacon beacon(int major, int minor) {
        // The default RSSI is -60. The range test swaps the distance calculator to turn RSSI into
        // near or far.
        return beacon(major, minor, -60);
    }

    static Beacon beacon(int major, int minor, int rssi) {
        // id1 is the UUID, id2 the major and id3 the minor. The latter two are passed as decimal
        // strings.
        return new Beacon.Builder().setId1(UUID).setId2("" + major).setId3("" + minor).setRssi(rssi).setTxPower(-59).build();
    }

    void range(Beacon... beacons) {
        // With null major and minor, the region matches every beacon built with this UUID.
        Region region = new Region(UUID, Identifier.parse(UUID), null, null);
        app.didEnterRegion(region);
        List<Beacon> list = new ArrayList<>();
        Collections.addAll(list, beacons);
        app.didRangeBeaconsInRegion(list, region);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects notifications whose text contains the phrase. String.valueOf turns a missing text
     * into "null" instead of throwing.
     */
    List<Notification> withText(String text) {
        List<Notification> out = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications())
            if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(text))
                out.add(n);
        return out;
    }

    @Test
    public void newUsersLoginSyncStartsSearchThenStoreFenceAndBeaconPostOffer() throws Exception {
        // What the consent screens leave: both boxes ticked, location allowed.
        app.getSharedPreferences("prefsFile", Context.MODE_PRIVATE).edit().putBoolean("f_time_2", false).putBoolean("ch_h_1", true)
                .putBoolean("ch_h_2", true).putString("lang", "en").putString("countryId", "1").commit();
        // The location permission and BLE support are set before onCreate, so start-up sees both.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        app.onCreate();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // peekNextStartedActivity leaves the intent in place, so next() can still consume it.
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null, 20000);
        // The guest's login sync switched search on: the manager is bound, with the seed's UUIDs.
        assertTrue(SerifulStelar.mBeaconManager.isBound(app));
        // monitorUUIDs must print as a JSON array holding only UUID.
        assertEquals("[\"" + UUID + "\"]", SerifulStelar.monitorUUIDs.toString());
        // The guest login hands over to a second LoginActivity, whose own start leads on to
        // MainActivity.
        LoginActivity again = next(login, LoginActivity.class);
        waitUntil(() -> shadowOf(again).peekNextStartedActivity() != null, 20000);
        next(again, MainActivity.class);

        // FLAG_NO_CREATE returns the PendingIntent the app registered for request code 0, or null,
        // rather than creating one. send adds the extras of an entry into fence 1001.
        PendingIntent fences = PendingIntent.getBroadcast(app, 0, new Intent(app, GeofenceBroadcastReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        fences.send(app, 0, GeofenceEntryTest.transition(Geofence.GEOFENCE_TRANSITION_ENTER, "1001"));
        // Fence entry creates the VCBeaconManager instance asynchronously. Only after that does
        // ranging beacon 1/1 yield exactly one offer notification.
        waitUntil(() -> VCBeaconManager.getInstance() != null, 5000);
        range(beacon(1, 1));
        assertEquals(1, withText("double points today").size());
    }

    @Test
    public void startsOnlyWhenServerAllowsAndAfterFewRefusals() {
        // Order matters, because mBeaconManager is not reset between calls. With search off there
        // is no manager, and with 4 refusals there is still none. With 3 refusals it is created,
        // and lastBeaconFetch is then 1.
        startApp(false, 0);
        assertNull(SerifulStelar.mBeaconManager);
        startApp(true, 4);
        assertNull(SerifulStelar.mBeaconManager);
        startApp(true, 3);
        assertNotNull(SerifulStelar.mBeaconManager);
        assertEquals(1, SerifulStelar.lastBeaconFetch);
    }

    @Test
    public void rangedBeaconAsksServerPromptsAndNotifiesOnceAfterOptIn() throws Exception {
        startApp(true, 0);
        range(beacon(1, 1));
        waitUntil(() -> shadowOf(nm).getNotification(1) != null, 5000);
        Notification prompt = shadowOf(nm).getNotification(1);
        // The prompt has two actions: index 0 accepts and index 1 refuses.
        assertEquals(2, prompt.actions.length);

        prompt.actions[0].actionIntent.send(); // "Da": with Bluetooth on, the app's screen passes it on
        shadowOf(Looper.getMainLooper()).idle();
        // Bluetooth is enabled after the tap but before the screen is built, so the screen finds
        // it on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityOpenFromPush.class.getName(), open.getComponent().getClassName());
        // Building ActivityOpenFromPush with the captured intent completes the opt-in.
        // Notification 1 must be cancelled and the session flag set.
        Robolectric.buildActivity(ActivityOpenFromPush.class, open).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(1));
        assertTrue(SerifulStelar.sessionAcceptBeaconNotifications);

        // Two rangings of beacons 1/1 and 1/2 must give one offer notification in all, so a repeat
        // sighting does not notify again.
        range(beacon(1, 1), beacon(1, 2));
        range(beacon(1, 1), beacon(1, 2));
        assertEquals(1, withText("double points today").size());

        // The supplier's visit and the shown notification are stored and uploaded at once.
        waitUntil(() -> BeaconHandlers.statistics(server.store, user.id).size() >= 2, 5000);
        List<String> rows = BeaconHandlers.statistics(server.store, user.id);
        // Rows start with user id, event type and a further id, separated by semicolons. A prefix
        // match ignores the fields after them.
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.startsWith(user.id + ";4;1;")));
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.startsWith(user.id + ";2;11;")));
        // Once uploaded, the local vc_beacon_statistics table must be empty.
        waitUntil(() -> DatabaseUtils.queryNumEntries(new BeaconStatisticsTable(app).open().getDB(), "vc_beacon_statistics") == 0, 5000);
    }

    @Test
    public void optOutBacksOffForDays() throws Exception {
        startApp(true, 0);
        range(beacon(2, 1));
        waitUntil(() -> shadowOf(nm).getNotification(1) != null, 5000);
        shadowOf(nm).getNotification(1).actions[1].actionIntent.send(); // "Nu"
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(1));
        assertEquals(1, SerifulStelar.notifyIncrementBeacon);
        // The next prompt must be more than 7L * 24 * 3600 * 1000 = 604800000 ms, seven days,
        // ahead of now.
        assertTrue(SerifulStelar.nextNotifyTimeBeacon > System.currentTimeMillis() + 7L * 24 * 3600 * 1000);
        assertEquals(1, app.getSharedPreferences("prefsFile", Context.MODE_PRIVATE).getInt("notifyIncrementBeacon", 0));

        // While backing off, a beacon in range asks nothing of the server.
        range(beacon(2, 1));
        // While backing off, a new sighting must neither change the state from outside nor create
        // a manager.
        assertEquals(VCBeaconManager.BEACON_STATE_OUTSIDE, SerifulStelar.beaconState);
        assertNull(VCBeaconManager.getInstance());
    }

    @Test
    public void rangeTriggeredNotificationWaitsForItsRange() {
        startApp(true, 0);
        // Set to true so that no prompt stands between ranging and the notification.
        SerifulStelar.sessionAcceptBeaconNotifications = true; // accepted earlier this session
        // RSSI below -80 counts as 5.0 m and anything else as 1.0 m, so -90 is far and -60 is
        // near. The finally block resets the calculator with null so later tests do not use it.
        Beacon.setDistanceCalculator((txPower, rssi) -> rssi < -80 ? 5.0 : 1.0);
        try {
            range(beacon(2, 1, -90));
            waitUntil(() -> VCBeaconManager.getInstance() != null && SerifulStelar.beaconState == VCBeaconManager.BEACON_STATE_INSIDE, 5000);
            assertNull("accepted before: no prompt", shadowOf(nm).getNotification(1));
            range(beacon(2, 1, -90)); // far: the "near" notification waits
            assertEquals(0, withText("new season").size());
            // Only the near sighting at -60 releases the "new season" notification.
            range(beacon(2, 1, -60));
            assertEquals(1, withText("new season").size());
        } finally {
            Beacon.setDistanceCalculator(null);
        }
    }

    @Test
    public void beaconUnknownToServerLeavesMonitoringOutside() {
        startApp(true, 0);
        range(beacon(9, 9));
        // The server knows no beacon 9/9. Once lastBeaconFetch passes 1 the fetch has been made,
        // and nothing is created or shown.
        waitUntil(() -> SerifulStelar.lastBeaconFetch > 1, 5000);
        assertNull(VCBeaconManager.getInstance());
        assertNull(shadowOf(nm).getNotification(1));
        assertEquals(VCBeaconManager.BEACON_STATE_OUTSIDE, SerifulStelar.beaconState);
    }
}
