/*
 * Tests the banners the app fetches from the stub server. These are stored by type in a local
 * table by a background worker, shown from a floating button or as inline rows in the offers and
 * coupons lists, and reported back as view and click actions. signIn creates a fresh server user
 * with a session. sync clears a flag and calls saveState to schedule the worker, then waits for
 * the server's count of banner syncs. banners counts the stored rows of one type. Screens are
 * built directly, and the activities they start are read from their shadows.
 */
package ro.daldalio.virtualcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;

import androidx.recyclerview.widget.RecyclerView;

import ro.daldalio.virtualcard.activities.ActivityCardOffers;
import ro.daldalio.virtualcard.activities.ActivityChooseAddCard;
import ro.daldalio.virtualcard.activities.ActivityCuponView;
import ro.daldalio.virtualcard.activities.ActivityOffer;
import ro.daldalio.virtualcard.data.Banner;
import ro.daldalio.virtualcard.database.CardsTable;
import ro.daldalio.virtualcard.utils.BannerUtils;
import ro.daldalio.virtualcard.utils.Constants;
import ro.daldalio.virtualcard.database.BannersTable;
import stubserver.ShoppingHandlers;
import stubserver.Store;

public class BannersTest extends AppTestBase {

    /**
     * Counter that keeps each sign-in address distinct within the run.
     */
    private static int users;

    static Store.User signIn(String tag) {
        Store.User u = server.store.addUser("Banner User", tag + (++users) + "@i7.test", "secret1", false, 0);
        signedInAs(u);
        return u;
    }

    static int banners(String type) {
        // Opens the table on each call and counts the rows getBannersByType returns for the type,
        // with 0 as its second argument.
        BannersTable t = new BannersTable(RuntimeEnvironment.getApplication());
        t.open();
        return t.getBannersByType(type, 0).size();
    }

    @Test
    public void savedLoginSchedulesTheWorkerThatStoresTheServersBanners() {
        Store.User u = signIn("sync");
        sync(u, 1);
        // The rows are stored after the server answers, so their count is polled. The first sync
        // yields one popup banner and two coupons_list banners.
        waitUntil(() -> banners("offers_list_popup") == 1, 5000);
        assertEquals(2, banners("coupons_list"));
    }

    private static void sync(Store.User u, int count) {
        // Clearing workManagerSet lets saveState schedule the worker again. The wait is on the
        // server's own count, so a count of 2 means a second sync reached it.
        SerifulStelar.workManagerSet = false;
        ((SerifulStelar) RuntimeEnvironment.getApplication()).saveState();
        waitUntil(() -> ShoppingHandlers.state(server.store, u).bannerSyncs == count, 20000);
    }

    @Test
    public void popupBannerLogsViewAndClickOpensItsTargetAndStaysClosedAfterTheNextSync() {
        Store.User u = signIn("popup");
        sync(u, 1);
        waitUntil(() -> banners("offers_list_popup") == 1, 5000);
        // Offers of supplier 2. The snackbar action of its popup must open offers of supplier 1.
        ActivityCardOffers offers = Robolectric.buildActivity(ActivityCardOffers.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityCardOffers.class).putExtra("supplierId", 2)).setup().get();
        View fab = offers.findViewById(R.id.bannerFab);
        // The floating button becomes visible once the screen has shown the stored popup banner.
        waitUntil(() -> fab.getVisibility() == View.VISIBLE, 5000);
        // The button opens a snackbar, and its action opens the banner's target.
        fab.performClick();
        waitUntil(() -> offers.findViewById(com.google.android.material.R.id.snackbar_action) != null, 5000);
        offers.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent target = Shadows.shadowOf(offers).getNextStartedActivity();
        assertEquals(ActivityCardOffers.class.getName(), target.getComponent().getClassName());
        assertEquals(1, target.getIntExtra("supplierId", 0));

        // Closing the popup removes its row at once, and the next sync must not bring it back.
        offers.findViewById(R.id.bannerFabClose).performClick();
        assertEquals(0, banners("offers_list_popup"));
        sync(u, 2);
        // By the second sync, the server has received one view and then one click for banner 501,
        // in that order.
        assertEquals("[501 view offers_list_popup, 501 click offers_list_popup]",
                ShoppingHandlers.state(server.store, u).bannerActions.stream()
                        .map(a -> a.get("id").getAsInt() + " " + a.get("action").getAsString() + " " + a.get("type").getAsString())
                        .collect(java.util.stream.Collectors.toList()).toString());
        assertEquals(0, banners("offers_list_popup"));
        assertEquals(2, banners("coupons_list"));
    }

    @Test
    public void oneTimeRequestHidesTheBannersUntilItsWorkerRunsAMinuteLater() {
        Store.User u = signIn("once");
        sync(u, 1);
        waitUntil(() -> banners("coupons_list") == 2, 5000);
        long asked = System.currentTimeMillis();
        // The one-time request must clear the stored coupon banners at once. The worker that
        // refills them reaches the server only a minute later.
        BannerUtils.requestBanners(RuntimeEnvironment.getApplication());
        assertEquals(0, banners("coupons_list"));
        // WorkManager counts the delay on the wall clock: a real minute.
        waitUntil(() -> ShoppingHandlers.state(server.store, u).bannerSyncs == 2, 120000);
        // Measured from the request, the second sync must come at least 60 s later.
        assertTrue(System.currentTimeMillis() - asked >= 60000);
        waitUntil(() -> banners("coupons_list") == 2, 5000);
    }

    static MainActivity tab(int section) throws Exception {
        // Switches on all three sections so that any tab can be shown.
        SerifulStelar.activeSections = new org.json.JSONObject("{\"cards\":1,\"offers\":1,\"coupons\":1}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(MainActivity.ARG_SECTION_NUMBER, section)).setup().get();
        while (Shadows.shadowOf(main).getNextStartedActivity() != null) ;   // the main screen's own tutorial
        return main;
    }

    /** The inline row of that banner in the tab's list, laid out. */
    private static View row(MainActivity main, int bannerId) {
        RecyclerView rv = main.findViewById(R.id.recyclerView);
        // Measuring and laying the list out at 1080x4000 binds the rows that fit.
        // findViewByPosition returns null for any row outside that area.
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 4000);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View v = rv.getLayoutManager().findViewByPosition(i);
            // Banner rows carry their Banner as the view tag, and other rows are passed over.
            if (v != null && v.getTag() instanceof Banner && ((Banner) v.getTag()).getId() == bannerId) return v;
        }
        return null;
    }

    private static Intent started(MainActivity main) {
        // peek waits without taking the start, and getNextStartedActivity then takes it.
        waitUntil(() -> Shadows.shadowOf(main).peekNextStartedActivity() != null, 5000);
        return Shadows.shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void inlineOfferListBannersOpenTheirCardAndOfferAndCloseForGood() throws Exception {
        Store.User u = signIn("inline");
        sync(u, 1);
        waitUntil(() -> banners("offers_list") == 2, 5000);
        // The catalogue as the app holds it after a sync: Green Basket Club takes requests and existing cards.
        CardsTable cards = new CardsTable(RuntimeEnvironment.getApplication());
        cards.open();
        // Card id 101 is the id extra the card banner's start must carry, as asserted below.
        cards.insert(1, 101, "Green Basket Club", "", "ean", 1, 1, "{\"formFields\":\"[]\",\"barcode\":\"1\"}", 1);
        MainActivity main = tab(2);
        // Banner 502 must open a card, and banner 505 must open an offer.
        waitUntil(() -> row(main, 502) != null && row(main, 505) != null, 5000);

        row(main, 502).findViewById(R.id.action).performClick();
        Intent card = started(main);
        assertEquals(ActivityChooseAddCard.class.getName(), card.getComponent().getClassName());
        assertEquals(101, card.getIntExtra("id", 0));
        row(main, 505).findViewById(R.id.action).performClick();
        Intent offer = started(main);
        assertEquals(ActivityOffer.class.getName(), offer.getComponent().getClassName());
        assertTrue(offer.getStringExtra("offerDetails").contains("Fresh fruit week"));

        // Cancelling removes the row at once and deletes one of the two offers_list banners.
        row(main, 502).findViewById(R.id.cancel).performClick();
        assertNull(row(main, 502));
        assertEquals(1, banners("offers_list"));

        // The list reloads (the offers type tapped again): the closed banner stays out.
        main.findViewById(R.id.btnAllOffers).performClick();
        // Waiting for row 505 shows the reload has finished before row 502 is checked to be
        // absent.
        waitUntil(() -> row(main, 505) != null, 5000);
        assertNull(row(main, 502));
    }

    @Test
    public void inlineCouponBannerOpensItsCouponAndTheCardsPopupItsLink() throws Exception {
        Store.User u = signIn("coupon");
        sync(u, 1);
        waitUntil(() -> banners("coupons_list") == 2, 5000);
        // Section 3 is the coupons tab and section 1 the home screen; the offers test uses section
        // 2.
        MainActivity coupons = tab(3);
        waitUntil(() -> row(coupons, 506) != null, 5000);
        row(coupons, 506).findViewById(R.id.action).performClick();
        Intent coupon = started(coupons);
        assertEquals(ActivityCuponView.class.getName(), coupon.getComponent().getClassName());
        // The coupon is passed as a string extra that holds its details.
        assertTrue(coupon.getStringExtra("cupon").contains("5 lei off socks"));

        MainActivity home = tab(1);
        View fab = home.findViewById(R.id.bannerFab);
        waitUntil(() -> fab.getVisibility() == View.VISIBLE, 5000);
        fab.performClick();
        waitUntil(() -> home.findViewById(com.google.android.material.R.id.snackbar_action) != null, 5000);
        home.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent link = started(home);
        // The home screen's popup opens a web link: a view intent for banner 503's page under the
        // app's base URL.
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Constants.BASE_URL + "en/banners/503", link.getDataString());
    }
}
