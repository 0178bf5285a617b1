package ro.daldalio.virtualcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ro.daldalio.virtualcard.activities.ActivityCardCoupons;
import ro.daldalio.virtualcard.activities.ActivityCuponView;
import ro.daldalio.virtualcard.adapters.CuponRecyclerAdapter;
import stubserver.Store;

/** Coupons (browse, save, delete, details, activation with a password). */
public class CouponsTest extends AppTestBase {

    static View row(RecyclerView rv, String title) {
        CuponRecyclerAdapter ad = (CuponRecyclerAdapter) rv.getAdapter();
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 4000);
        for (int i = 0; i < ad.getItemCount(); i++)
            if (ad.getItem(i) != null && title.equals(ad.getItem(i).title))
                return rv.getLayoutManager().findViewByPosition(i);
        return null;
    }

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
        waitUntil(() -> ((CuponRecyclerAdapter) rv.getAdapter()).getItem((Integer) row(rv, "5 lei off socks").getTag()).userCouponId > 0, 5000);
        row(rv, "5 lei off socks").findViewById(R.id.save).performClick();
        waitUntil(() -> u.coupons.isEmpty(), 5000);

        row(rv, "5 lei off socks").performClick();
        waitUntil(() -> org.robolectric.Shadows.shadowOf(a).peekNextStartedActivity() != null, 5000);
        ActivityCuponView v = next(a, ActivityCuponView.class);
        assertEquals("5 lei off socks", ((TextView) v.findViewById(R.id.title)).getText().toString());

        v.findViewById(R.id.activate).performClick();
        PopupWindow pwp = (PopupWindow) field(v, "pwp");
        ((EditText) pwp.getContentView().findViewById(R.id.pass)).setText("wrong");
        pwp.getContentView().findViewById(R.id.okPopUp).performClick();
        waitUntil(() -> v.findViewById(R.id.inlineMessage).getVisibility() == View.VISIBLE, 5000);
        assertEquals("Wrong password", ((TextView) v.findViewById(R.id.inlineMessageContent)).getText().toString());
        assertTrue(u.coupons.isEmpty());

        v.findViewById(R.id.activate).performClick();
        ((EditText) pwp.getContentView().findViewById(R.id.pass)).setText("threads");
        pwp.getContentView().findViewById(R.id.okPopUp).performClick();
        waitUntil(() -> ((TextView) v.findViewById(R.id.barcodeDataTV)).getText().length() > 0, 5000);
        String cod = u.coupons.values().iterator().next().get("cod").getAsString();
        assertEquals(cod, ((TextView) v.findViewById(R.id.barcodeDataTV)).getText().toString());
        assertEquals(View.GONE, v.findViewById(R.id.activate).getVisibility());
    }

    @Test
    public void locationActivationRefusedAwayFromTheStoreOffersACall() {
        Store.User u = OffersTest.signedIn("i6-coupon-location@example.test");
        android.app.Application app = RuntimeEnvironment.getApplication();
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

        SerifulStelar.lastLocation = OffersTest.at(45.01, 27.2); // far from Green Basket's stores
        v.findViewById(R.id.activate).performClick();
        waitUntil(() -> v.findViewById(R.id.inlineMessage).getVisibility() == View.VISIBLE, 5000);
        assertTrue(u.coupons.isEmpty());
        v.findViewById(R.id.inlineMessagePostive).performClick();
        assertEquals(Intent.ACTION_DIAL, org.robolectric.Shadows.shadowOf(v).getNextStartedActivity().getAction());
        waitUntil(() -> u.couponCalls.size() == 1, 5000);

        SerifulStelar.lastLocation = OffersTest.at(44.4301, 26.1001); // at Green Basket Central
        v.findViewById(R.id.activate).performClick();
        waitUntil(() -> ((TextView) v.findViewById(R.id.barcodeDataTV)).getText().length() > 0, 5000);
        assertEquals(1, u.coupons.values().iterator().next().get("status").getAsInt());
    }
}
