/*
 * Checks that stores saved in LocationsTable become geofences whose PendingIntent reaches
 * GeofenceBroadcastReceiver, and that only an entry transition starts beacon work for the store.
 * transition() is public and static because BeaconMonitoringTest reuses it to build transition
 * extras. The test clears VCBeaconManager's static manager and the notification statics, writes
 * store 1001, builds GeofenceManager, then sends an exit followed by an entry through the
 * registered PendingIntent.
 */
package ro.daldalio.virtualcard.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;

import ro.daldalio.virtualcard.AppTestBase;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.beacons.VCBeaconManager;
import ro.daldalio.virtualcard.database.LocationsTable;
import ro.daldalio.virtualcard.utils.GeofenceManager;
import stubserver.Store;

/** Stores' geofences registered from SQLite; entering one fetches that store's beacons. */
public class GeofenceEntryTest extends AppTestBase {

    /** What Play services adds to the fence's PendingIntent on a transition. */
    public static Intent transition(int type, String requestId) {
        // The fence is a 200 m circle at the stored store's coordinates. Its request ID carries
        // the store id.
        Parcelable fence = (Parcelable) new Geofence.Builder().setRequestId(requestId)
                .setCircularRegion(44.43, 26.1, 200).setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
        // The fence is parcelled and its raw bytes placed in a list of byte arrays, the form the
        // geofence_list extra carries. The parcel is recycled only after marshall has copied the
        // bytes out.
        Parcel p = Parcel.obtain();
        fence.writeToParcel(p, 0);
        ArrayList<byte[]> list = new ArrayList<>();
        list.add(p.marshall());
        p.recycle();
        return new Intent().putExtra("com.google.android.location.intent.extra.transition", type)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list);
    }

    @Test
    public void enteringStoreFenceFetchesItsBeaconsAndPrompts() throws Exception {
        SerifulStelar app = (SerifulStelar) RuntimeEnvironment.getApplication();
        Field manager = VCBeaconManager.class.getDeclaredField("manager");
        manager.setAccessible(true);
        manager.set(null, null);
        Store.User user = server.store.addUser("Dan", "fence" + System.nanoTime() + "@example.com", "secret1", false, 0);
        SerifulStelar.token = server.store.issueToken(user);
        SerifulStelar.userId = user.id;
        // The session flag, refusal count and next-notify time are reset so nothing from earlier
        // tests holds back the prompt awaited below.
        SerifulStelar.sessionAcceptBeaconNotifications = null;
        SerifulStelar.notifyIncrementBeacon = 0;
        SerifulStelar.nextNotifyTimeBeacon = 0;
        LocationsTable locations = new LocationsTable(app);
        locations.open();
        // Row id 1001 matches the request ID used in both transitions.
        locations.insertReplace(1001, "Green Basket Central", "1 Market Street", 44.43, 26.1, 1);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // Construction alone must register the fences; the instance is not kept.
        new GeofenceManager(app);
        PendingIntent fences = PendingIntent.getBroadcast(app, 0, new Intent(app, GeofenceBroadcastReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotNull("no geofence PendingIntent registered", fences);

        fences.send(app, 0, transition(Geofence.GEOFENCE_TRANSITION_EXIT, "1001"));
        shadowOf(Looper.getMainLooper()).idle();
        // An exit transition must not create the beacon manager.
        assertEquals(null, VCBeaconManager.getInstance());

        fences.send(app, 0, transition(Geofence.GEOFENCE_TRANSITION_ENTER, "1001"));
        shadowOf(Looper.getMainLooper()).idle();
        // Entry must move the state to REGION, post prompt 1 and keep the store's two beacons in
        // memory.
        assertEquals(VCBeaconManager.BEACON_STATE_REGION, SerifulStelar.beaconState);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil(() -> shadowOf(nm).getNotification(1) != null, 5000);
        assertEquals(2, VCBeaconManager.getInstance().listBeaconsMemory.size());
    }
}
