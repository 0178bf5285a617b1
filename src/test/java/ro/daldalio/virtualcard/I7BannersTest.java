package ro.daldalio.virtualcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;

import ro.daldalio.virtualcard.activities.ActivityCardOffers;
import ro.daldalio.virtualcard.database.BannersTable;
import stubserver.ShoppingHandlers;
import stubserver.Store;

public class I7BannersTest extends AppTestBase {

    private static int users;

    static Store.User signIn(String tag) {
        Store.User u = server.store.addUser("Banner User", tag + (++users) + "@i7.test", "secret1", false, 0);
        signedInAs(u);
        return u;
    }

    static int banners(String type) {
        BannersTable t = new BannersTable(RuntimeEnvironment.getApplication());
        t.open();
        return t.getBannersByType(type, 0).size();
    }

    @Test
    public void savedLoginSchedulesTheWorkerThatStoresTheServersBanners() {
        Store.User u = signIn("sync");
        sync(u, 1);
        waitUntil(() -> banners("offers_list_popup") == 1, 5000);
        assertEquals(1, banners("coupons_list"));
    }

    private static void sync(Store.User u, int count) {
        SerifulStelar.workManagerSet = false;
        ((SerifulStelar) RuntimeEnvironment.getApplication()).saveState();
        waitUntil(() -> ShoppingHandlers.state(server.store, u).bannerSyncs == count, 20000);
    }

    @Test
    public void popupBannerLogsViewAndClickOpensItsTargetAndStaysClosedAfterTheNextSync() {
        Store.User u = signIn("popup");
        sync(u, 1);
        waitUntil(() -> banners("offers_list_popup") == 1, 5000);
        ActivityCardOffers offers = Robolectric.buildActivity(ActivityCardOffers.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityCardOffers.class).putExtra("supplierId", 2)).setup().get();
        View fab = offers.findViewById(R.id.bannerFab);
        waitUntil(() -> fab.getVisibility() == View.VISIBLE, 5000);
        fab.performClick();
        waitUntil(() -> offers.findViewById(com.google.android.material.R.id.snackbar_action) != null, 5000);
        offers.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent target = Shadows.shadowOf(offers).getNextStartedActivity();
        assertEquals(ActivityCardOffers.class.getName(), target.getComponent().getClassName());
        assertEquals(1, target.getIntExtra("supplierId", 0));

        offers.findViewById(R.id.bannerFabClose).performClick();
        assertEquals(0, banners("offers_list_popup"));
        sync(u, 2);
        assertEquals("[501 view offers_list_popup, 501 click offers_list_popup]",
                ShoppingHandlers.state(server.store, u).bannerActions.stream()
                        .map(a -> a.get("id").getAsInt() + " " + a.get("action").getAsString() + " " + a.get("type").getAsString())
                        .collect(java.util.stream.Collectors.toList()).toString());
        assertEquals(0, banners("offers_list_popup"));
        assertEquals(1, banners("coupons_list"));
    }
}
