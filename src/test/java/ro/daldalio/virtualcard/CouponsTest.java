/*
 * Robolectric tests that drive the coupon screens against the stub server and check the result in
 * the signed-in user's server record. Each test signs a user in with OffersTest.signedIn, opens a
 * coupon list, waits for a row by its title with row, clicks it, and takes the started
 * ActivityCuponView with next. Server replies arrive asynchronously, so every step is followed by
 * waitUntil, polling either the screen or the user's coupons and calls. field reads
 * ActivityCuponView's private members when the test needs an object the screen keeps no view for.
 */
package ro.daldalio.virtualcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ro.daldalio.virtualcard.activities.ActivityCardCoupons;
import ro.daldalio.virtualcard.activities.ActivityCuponView;
import ro.daldalio.virtualcard.adapters.CuponRecyclerAdapter;
import ro.daldalio.virtualcard.fragments.BaseFiltersFragment;
import ro.daldalio.virtualcard.fragments.CouponsListFragment;
import stubserver.Store;

/** Coupons (browse, save, delete, details, activation with a password). */
public class CouponsTest extends AppTestBase {

    /**
     * Returns the bound row view for the first non-null adapter item whose title matches, or null
     * when there is none yet, so it works as a waitUntil condition.
     */
    static View row(RecyclerView rv, String title) {
        CuponRecyclerAdapter ad = (CuponRecyclerAdapter) rv.getAdapter();
        // Measuring and laying out the list at a fixed 1080 by 4000 px makes the layout manager
        // bind the visible positions; a matching item below that height has no view, so it still
        // yields null.
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 4000);
        for (int i = 0; i < ad.getItemCount(); i++)
            if (ad.getItem(i) != null && title.equals(ad.getItem(i).title))
                return rv.getLayoutManager().findViewByPosition(i);
        return null;
    }

    /**
     * Always looks up the name among ActivityCuponView's own declared fields, so o must be that
     * screen and inherited fields are not found (NoSuchFieldException).
     */
    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = ActivityCuponView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void saveDeleteOpenAndActivateWithPassword() throws Exception {
        Store.User u = OffersTest.signedIn("i6-coupons@example.test");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityCardCoupons.class).putExtra("supplierId", 2);
        ActivityCardCoupons a = Robolectric.buildActivity(ActivityCardCoupons.class, i).setup().get();
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        waitUntil(() -> row(rv, "5 lei off socks") != null, 5000);

        row(rv, "5 lei off socks").findViewById(R.id.save).performClick();
        waitUntil(() -> u.coupons.size() == 1, 5000);
        // The row's tag is read as its adapter position; waiting for that item's userCouponId to
        // be above zero makes the next click act on an item that already holds the saved coupon's
        // id.
        waitUntil(() -> ((CuponRecyclerAdapter) rv.getAdapter()).getItem((Integer) row(rv, "5 lei off socks").getTag()).userCouponId > 0, 5000);
        row(rv, "5 lei off socks").findViewById(R.id.save).performClick();
        // The second click on the same save button removes the coupon on the server again.
        waitUntil(() -> u.coupons.isEmpty(), 5000);

        row(rv, "5 lei off socks").performClick();
        waitUntil(() -> org.robolectric.Shadows.shadowOf(a).peekNextStartedActivity() != null, 5000);
        ActivityCuponView v = next(a, ActivityCuponView.class);
        assertEquals("5 lei off socks", ((TextView) v.findViewById(R.id.title)).getText().toString());

        v.findViewById(R.id.activate).performClick();
        // The activate click opens this popup; it is read once here, so the second activation
        // below relies on the screen reusing the same PopupWindow object.
        PopupWindow pwp = (PopupWindow) field(v, "pwp");
        ((EditText) pwp.getContentView().findViewById(R.id.pass)).setText("wrong");
        pwp.getContentView().findViewById(R.id.okPopUp).performClick();
        waitUntil(() -> v.findViewById(R.id.inlineMessage).getVisibility() == View.VISIBLE, 5000);
        assertEquals("Wrong password", ((TextView) v.findViewById(R.id.inlineMessageContent)).getText().toString());
        // A refused password shows the inline message and creates nothing on the server.
        assertTrue(u.coupons.isEmpty());

        v.findViewById(R.id.activate).performClick();
        ((EditText) pwp.getContentView().findViewById(R.id.pass)).setText("threads");
        pwp.getContentView().findViewById(R.id.okPopUp).performClick();
        waitUntil(() -> ((TextView) v.findViewById(R.id.barcodeDataTV)).getText().length() > 0, 5000);
        // The code the server issued for the new coupon must be the text shown under the barcode.
        String cod = u.coupons.values().iterator().next().get("cod").getAsString();
        assertEquals(cod, ((TextView) v.findViewById(R.id.barcodeDataTV)).getText().toString());
        assertEquals(View.GONE, v.findViewById(R.id.activate).getVisibility());
    }

    @Test
    public void nearbySupplierFilterOutlivesADistanceWithFewerSuppliers() throws Exception {
        OffersTest.signedIn("coupons-distance@example.test");
        SerifulStelar.lastLocation = OffersTest.at(44.43, 26.10); // at Green Basket Central, 2 km from Thread & Co
        MainActivity main = BannersTest.tab(3);
        CouponsListFragment f = OffersTest.find(main.getSupportFragmentManager(), CouponsListFragment.class);
        RecyclerView rv = f.getView().findViewById(R.id.recyclerView);
        // The list fills asynchronously, so the test waits for the adapter and a row before
        // pressing the nearby button.
        waitUntil(() -> rv.getAdapter() != null && row(rv, "10% off fruit") != null, 5000);
        f.getView().findViewById(R.id.btnNearbyOffers).performClick();
        waitUntil(() -> row(rv, "5 lei off socks") != null && row(rv, "Hand cream 1+1") == null, 5000);

        // Thread & Co, the second supplier of the nearby list, is ticked and applied.
        f.getView().findViewById(R.id.btnSuppliersFilter).performClick();
        // Running the main looper commits the filters fragment so that find can return it.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        BaseFiltersFragment filters = OffersTest.find(main.getSupportFragmentManager(), BaseFiltersFragment.class);
        ((ListView) filters.getView().findViewById(R.id.list)).performItemClick(null, 1, 1);
        filters.getView().findViewById(R.id.ok).performClick();
        // After applying, only Thread & Co's coupon is listed and Green Basket's fruit offer is
        // gone.
        waitUntil(() -> row(rv, "5 lei off socks") != null && row(rv, "10% off fruit") == null, 5000);

        // Within 1 km only Green Basket is left, and that reply lists it alone; at 5 km the filter is still Thread & Co.
        distance(f, 0);
        waitUntil(() -> row(rv, "5 lei off socks") == null, 5000);
        // Item 1 is 5 km; the supplier filter chosen earlier must still apply, so the socks coupon
        // comes back without the fruit offer.
        distance(f, 1);
        waitUntil(() -> row(rv, "5 lei off socks") != null, 5000);
        assertEquals(null, row(rv, "10% off fruit"));
    }

    /**
     * Opens the distance dialog, taps the given list item on the latest AlertDialog and runs the
     * main looper so the click's handling takes effect before the caller waits.
     */
    private static void distance(CouponsListFragment f, int item) {
        f.getView().findViewById(R.id.btnDistanceFilter).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void locationActivationRefusedAwayFromTheStoreOffersACall() {
        Store.User u = OffersTest.signedIn("i6-coupon-location@example.test");
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Location permissions and an enabled GPS provider let the activation path reach the
        // distance check.
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        org.robolectric.Shadows.shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        Intent i = new Intent(app, ActivityCardCoupons.class).putExtra("supplierId", 1);
        ActivityCardCoupons a = Robolectric.buildActivity(ActivityCardCoupons.class, i).setup().get();
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        waitUntil(() -> row(rv, "Free coffee in store") != null, 5000);
        row(rv, "Free coffee in store").performClick();
        waitUntil(() -> org.robolectric.Shadows.shadowOf(a).peekNextStartedActivity() != null, 5000);
        ActivityCuponView v = next(a, ActivityCuponView.class);

        // Away from the store the activation is refused: the inline message shows and the server
        // gains no coupon.
        SerifulStelar.lastLocation = OffersTest.at(45.01, 27.2); // far from Green Basket's stores
        v.findViewById(R.id.activate).performClick();
        waitUntil(() -> v.findViewById(R.id.inlineMessage).getVisibility() == View.VISIBLE, 5000);
        assertTrue(u.coupons.isEmpty());
        // The message's positive button offers a call: it starts an ACTION_DIAL intent and the
        // server records one coupon call.
        v.findViewById(R.id.inlineMessagePostive).performClick();
        assertEquals(Intent.ACTION_DIAL, org.robolectric.Shadows.shadowOf(v).getNextStartedActivity().getAction());
        waitUntil(() -> u.couponCalls.size() == 1, 5000);

        SerifulStelar.lastLocation = OffersTest.at(44.4301, 26.1001); // at Green Basket Central
        v.findViewById(R.id.activate).performClick();
        waitUntil(() -> ((TextView) v.findViewById(R.id.barcodeDataTV)).getText().length() > 0, 5000);
        // Near the store the same button activates the coupon, which the server stores with status
        // 1.
        assertEquals(1, u.coupons.values().iterator().next().get("status").getAsInt());
    }
}
