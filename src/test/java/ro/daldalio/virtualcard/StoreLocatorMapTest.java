/*
 * Drives StoreLocatorActivity under Robolectric, with the intent extra "sid" set to 1, and checks
 * what ends up on its Huawei map. Each test builds its own activity, then reads the map's markers
 * list, the activity's locations list and the intents the activity starts. The first test expects
 * two store markers, then a user marker appended once a fused fix arrives, then a directions
 * intent for a clicked store. The second checks that markers are rebuilt after recreation. The
 * third turns location off and follows the GPS alert to the system settings screen.
 */
package ro.daldalio.virtualcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;

import com.huawei.hms.location.FusedLocationProviderClient;
import com.huawei.hms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A supplier's stores as markers on the Huawei map, the user's own marker, and directions. */
public class StoreLocatorMapTest extends AppTestBase {

    @Test
    public void supplierStoresUserLocationAndDirections() {
        Context app = RuntimeEnvironment.getApplication();
        // Permissions are granted before buildActivity, so the activity finds them held from its
        // first lifecycle step.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // With GPS reported enabled, the activity does not reach the location-off alert that the
        // last test depends on.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        StoreLocatorActivity activity = Robolectric.buildActivity(StoreLocatorActivity.class,
                new Intent(app, StoreLocatorActivity.class).putExtra("sid", 1)).setup().get();
        // Store markers arrive asynchronously. waitUntil polls for up to 5000 ms until the map
        // exists and holds exactly two markers.
        waitUntil(() -> activity.map != null && activity.map.markers.size() == 2, 5000);
        assertEquals("Green Basket Central", activity.map.markers.get(0).getTitle());
        assertEquals(2, activity.locations.size());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(44.44);
        here.setLongitude(26.12);
        // Idling the main looper delivers this fix. The user marker must then sit at index 2,
        // after both stores, and SerifulStelar.lastLocation must be this very object, since
        // assertSame checks identity.
        FusedLocationProviderClient.setLastLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        Marker you = activity.map.markers.get(2);
        assertEquals(activity.getString(R.string.locatia_ta), you.getTitle());
        assertSame(here, SerifulStelar.lastLocation);

        Marker store = activity.map.markers.get(1);
        // The listener is called directly. Idling then lets the "ShowMarkerInfo" dialog's fragment
        // transaction commit, so findFragmentByTag can find it.
        activity.map.onMarkerClickListener.onMarkerClick(store);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment info = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ShowMarkerInfo");
        // The neutral button is the directions action. The started intent's data must end with the
        // second store's coordinates, daddr=44.45,26.15.
        activity.onDialogNeutralClick(info);
        Intent route = shadowOf(activity).getNextStartedActivity();
        assertTrue(route.getDataString(), route.getDataString().endsWith("daddr=44.45,26.15"));
    }

    @Test
    public void storeMarkersComeBackAfterRotation() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The controller is kept so that recreate() can be called on the same activity.
        ActivityController<StoreLocatorActivity> controller = Robolectric.buildActivity(StoreLocatorActivity.class,
                new Intent(app, StoreLocatorActivity.class).putExtra("sid", 1)).setup();
        // Waits for the locations list rather than for markers, because that list is what the
        // recreated activity must carry over.
        waitUntil(() -> controller.get().locations != null, 5000);

        // The saved list is not fetched again, so the new map must get its markers from it.
        StoreLocatorActivity rotated = controller.recreate().get();
        waitUntil(() -> rotated.map != null && !rotated.map.markers.isEmpty(), 5000);
        assertEquals("Green Basket Central", rotated.map.markers.get(0).getTitle());
    }

    @Test
    public void locationOffAsksToOpenLocationSettings() {
        Context app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are off, so neither GPS nor network location is available. Idling after
        // setup lets the "ShowGPSAlert" dialog commit.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        StoreLocatorActivity activity = Robolectric.buildActivity(StoreLocatorActivity.class,
                new Intent(app, StoreLocatorActivity.class).putExtra("sid", 1)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment gps = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ShowGPSAlert");
        activity.onDialogPositiveClick(gps);
        // The positive button must start the system location-source settings screen.
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }
}
