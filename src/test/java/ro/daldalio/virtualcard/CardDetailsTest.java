/*
 * Robolectric tests of the card details screen. Each test seeds a signed-in, synced user through
 * the base class's signedInAndSynced and card helpers, then drives list rows, buttons and menu
 * items. It checks the activity started next, the local vc_user_cards table or the stub server's
 * Store. Local edits and deletions reach the store only through sync(), so every store assertion
 * comes after a sync. The details helper opens the screen the way the app does, with the local row
 * id and supplier as extras.
 */
package ro.daldalio.virtualcard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import ro.daldalio.virtualcard.activities.ActivityCardDetailsContainer;
import ro.daldalio.virtualcard.activities.ActivityCardFullScreen;
import ro.daldalio.virtualcard.activities.ActivityFeedback;
import ro.daldalio.virtualcard.activities.ActivityScanCard;
import ro.daldalio.virtualcard.activities.ActivityTerms;
import ro.daldalio.virtualcard.activities.BarcodeFragmentFullscreen;
import ro.daldalio.virtualcard.fragments.ActionDialogFragment;
import stubserver.Store;

public class CardDetailsTest extends CardsTestBase {

    /** The details screen as the app opens it for the user's card of this catalogue id. */
    private static ActivityCardDetailsContainer details(int catalogueId) {
        // The row is looked up by catalogue id (c_id), so one user card per catalogue id is
        // expected; if there is none, column yields null and Integer.parseInt throws
        // NumberFormatException.
        Intent i = new Intent().putExtra("card_id", Integer.parseInt(column("SELECT id FROM vc_user_cards WHERE c_id = ?", "" + catalogueId)))
                .putExtra("supplier_id", Integer.parseInt(column("SELECT supplier FROM vc_user_cards WHERE c_id = ?", "" + catalogueId)));
        // setup() drives the activity through create, start and resume before the view checks run.
        ActivityCardDetailsContainer d = Robolectric.buildActivity(ActivityCardDetailsContainer.class, i).setup().get();
        // Polls up to 5000 ms until the barcode text view is in the hierarchy, because the
        // helper's callers use it right away.
        waitUntil(() -> d.findViewById(R.id.barcodeDataTV) != null, 5000);
        return d;
    }

    @Test
    public void openingACardAsksForItsTermsThenDrawsTheBarcode() {
        // Catalogue id 201, supplier 2, barcode value and encoding "128"; details and the
        // store-locator check below rely on these numbers.
        signedInAndSynced(card(201, 2, "Thread & Co Member", "123456789012", "128"));
        MainActivity main = start(MainActivity.class, null);
        // Waits for the main list to show exactly one row, the seeded card, before tapping it.
        waitUntil(() -> main.findViewById(R.id.recyclerView) != null
                && ((RecyclerView) main.findViewById(R.id.recyclerView)).getChildCount() == 1, 5000);
        ((RecyclerView) main.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        // Tapping an owned card first shows a terms dialog; the details screen opens only after it
        // is accepted.
        AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
        gate.findViewById(R.id.terms).performClick(); // the link in the text: this card's terms
        assertEquals("Member terms", next(main, ActivityTerms.class).getIntent().getStringExtra("terms"));
        // Idling the main looper lets the acceptance work posted by the button run before the
        // table is read.
        gate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // column returns text, so the stored acceptance value is compared as the string "2".
        assertEquals("2", column("SELECT terms_accepted FROM vc_user_cards WHERE c_id = 201"));

        // The details screen is expected as the next activity only after the positive button.
        ActivityCardDetailsContainer d = next(main, ActivityCardDetailsContainer.class);
        waitUntil(() -> d.findViewById(R.id.barcodeDataTV) != null
                && ((TextView) d.findViewById(R.id.barcodeDataTV)).getText().length() > 0, 5000);
        // The 12-digit code is shown in groups of three, so "123456789012" splits into four parts;
        // splitting on any whitespace ignores how the groups are spaced.
        assertArrayEquals(new String[]{"123", "456", "789", "012"},
                ((TextView) d.findViewById(R.id.barcodeDataTV)).getText().toString().trim().split("\\s+"));
        // A BitmapDrawable in the holder shows the barcode image was drawn, not only its text.
        assertTrue(((ImageView) d.findViewById(R.id.barcodeHolderIV)).getDrawable() instanceof BitmapDrawable);

        d.findViewById(R.id.rotateButton).performClick();
        // Rotating opens the full-screen activity with the barcode fragment in its container.
        ActivityCardFullScreen full = next(d, ActivityCardFullScreen.class);
        assertTrue(full.getSupportFragmentManager().findFragmentById(R.id.container) instanceof BarcodeFragmentFullscreen);
    }

    @Test
    public void editThenDeleteASyncedCard() {
        // Catalogue id 0 and supplier 0, so details(0) finds this card by c_id 0.
        Store.User u = signedInAndSynced(card(0, 0, "Gym", "GYM-2024", "128"));
        ActivityCardDetailsContainer d = details(0);
        shadowOf(d).clickMenuItem(R.id.editCard);
        // The edit menu item opens ActivityScanCard; changing its supplier field renames the card.
        ActivityScanCard edit = next(d, ActivityScanCard.class);
        ((TextView) edit.findViewById(R.id.supplierTV)).setText("Gym Plus");
        edit.findViewById(R.id.saveButton).performClick();
        sync();
        // After the sync the server holds one card, and its name is the edited one.
        assertEquals("Gym Plus", u.cards.values().iterator().next().get("name").getAsString());

        // A fresh details screen is opened for the delete half of the test.
        d = details(0);
        shadowOf(d).clickMenuItem(R.id.deleteCard);
        // Idling commits the dialog fragment transaction so it can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) d.getSupportFragmentManager().findFragmentByTag("DeleteCardDialog");
        ((ActionDialogFragment.ActionDialogListner) dialog.getTargetFragment()).onDialogPositiveClick(dialog);
        // Deleting locally only marks the row with status -1; the row disappears after the sync,
        // which also removes the card from the server.
        assertEquals("-1", column("SELECT status FROM vc_user_cards"));
        sync();
        assertTrue(u.cards.isEmpty());
        assertNull(column("SELECT id FROM vc_user_cards"));
    }

    @Test
    public void shareACardAndOpenSharedLinks() {
        signedInAndSynced(card(101, 1, "Green Basket Club", "5901234123457", "ean"));
        ActivityCardDetailsContainer d = details(101);
        shadowOf(d).clickMenuItem(R.id.shareCard);
        // Sharing leaves a link on the screen; following it is expected to open the same details
        // screen.
        next(link(sharedLink(d)), ActivityCardDetailsContainer.class);
        // This user holds only catalogue card 101, so an external link to card 201 leads to the
        // add-card screen with id 201.
        MainActivity other = start(MainActivity.class, new Intent()
                .putExtra("externalUrl", Uri.parse("https://app.loyalty-one.example/share/card/201")));
        assertEquals(201, next(other, ActivityScanCard.class).getIntent().getIntExtra("id", 0));
    }

    @Test
    public void detailButtonsOpenFeedbackAndStores() {
        signedInAndSynced(card(201, 2, "Thread & Co Member", "123456789012", "128"));
        ActivityCardDetailsContainer d = details(201);
        // The third button opens feedback carrying the card's server id, and the fourth opens the
        // store locator for supplier 2.
        d.findViewById(R.id.rl_b_3).performClick();
        assertNotNull(next(d, ActivityFeedback.class).getIntent().getStringExtra("server_card_id"));
        d.findViewById(R.id.rl_b_4).performClick();
        assertEquals(2, next(d, StoreLocatorActivity.class).getIntent().getIntExtra("sid", 0));
    }
}
