/*
 * Robolectric tests of the offers and coupons buttons on a card's details screen, and of shared
 * offer and coupon links. Data comes from the base class's signedInAndSynced, and the opened
 * helper waits for an activity to start before taking it as the next one. Lists are checked
 * through the list helpers of OffersTest and CouponsTest.
 */
package ro.daldalio.virtualcard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.Arrays;

import ro.daldalio.virtualcard.activities.ActivityCardCoupons;
import ro.daldalio.virtualcard.activities.ActivityCardDetailsContainer;
import ro.daldalio.virtualcard.activities.ActivityCardOffers;
import ro.daldalio.virtualcard.activities.ActivityCuponView;
import ro.daldalio.virtualcard.activities.ActivityOffer;

/** A card's offers and coupons (counts from the sync), and shared offer and coupon links. */
public class CardOffersJoinTest extends CardsTestBase {

    /**
     * Opens the details screen with the local row id and supplier of the card with this catalogue
     * id, through the base class's start.
     */
    private ActivityCardDetailsContainer details(int catalogueId) {
        Intent i = new Intent().putExtra("card_id", Integer.parseInt(column("SELECT id FROM vc_user_cards WHERE c_id = ?", "" + catalogueId)))
                .putExtra("supplier_id", Integer.parseInt(column("SELECT supplier FROM vc_user_cards WHERE c_id = ?", "" + catalogueId)));
        return start(ActivityCardDetailsContainer.class, i);
    }

    private static <T extends Activity> T opened(Activity from, Class<T> screen) {
        // Screens can start asynchronously, so this polls up to 5 s for any started activity
        // before next checks its type.
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null, 5000);
        return next(from, screen);
    }

    @Test
    public void aSyncedCardsButtonsOpenItsOffersAndCoupons() {
        signedInAndSynced(card(201, 2, "Thread & Co Member", "123456789012", "128"),
                card(101, 1, "Green Basket Club", "5901234123457", "ean"));
        ActivityCardDetailsContainer coats = details(201);
        // The first button opens the supplier 2 card's offers, expected as exactly two titles in
        // this order.
        coats.findViewById(R.id.rl_b_1).performClick();
        RecyclerView offers = opened(coats, ActivityCardOffers.class).findViewById(R.id.recyclerView);
        waitUntil(() -> OffersTest.titles(offers).size() == 2, 5000);
        assertEquals(Arrays.asList("Winter coats sale", "Members' knitwear day"), OffersTest.titles(offers));

        ActivityCardDetailsContainer basket = details(101);
        // The second button opens the supplier 1 card's coupons; the waitUntil is itself the check
        // that both rows appear.
        basket.findViewById(R.id.rl_b_2).performClick();
        RecyclerView coupons = opened(basket, ActivityCardCoupons.class).findViewById(R.id.recyclerView);
        waitUntil(() -> CouponsTest.row(coupons, "10% off fruit") != null
                && CouponsTest.row(coupons, "Free coffee in store") != null, 5000);
    }

    @Test
    public void sharedOfferAndCouponTextsCarryLinksThatOpenThem() {
        // No cards are needed; shared links open offers and coupons without holding a card.
        signedInAndSynced();
        ActivityOffer offer = opened(link("https://app.loyalty-one.example/share/oferta/13"), ActivityOffer.class);
        assertEquals("Winter coats sale", ((TextView) offer.findViewById(R.id.offerTitle)).getText().toString());
        // Sharing puts a link in the shared text; following it must open the same offer again.
        offer.findViewById(R.id.share).performClick();
        offer = opened(link(sharedLink(offer)), ActivityOffer.class);
        assertEquals("Winter coats sale", ((TextView) offer.findViewById(R.id.offerTitle)).getText().toString());

        // Coupon links are also checked in the app's own link scheme.
        ActivityCuponView coupon = opened(link("virtualcards://app/share/cupon/23"), ActivityCuponView.class);
        assertEquals("5 lei off socks", ((TextView) coupon.findViewById(R.id.title)).getText().toString());
        coupon.findViewById(R.id.share).performClick();
        coupon = opened(link(sharedLink(coupon)), ActivityCuponView.class);
        assertEquals("5 lei off socks", ((TextView) coupon.findViewById(R.id.title)).getText().toString());
    }
}
