/*
 * Drives the add-card screens under Robolectric and checks what each path writes to the local
 * vc_user_cards table. Each test builds an activity and acts through its views. Screens started
 * plainly are followed with next. Requests started for a result are answered with answer, which
 * checks the requested class before feeding back a result. Every click and result is followed by
 * idling the main looper, so posted work and dialogs exist before the assertions. The paths
 * covered are a catalogue card picked from the lettered list and then scanned, a typed code
 * checked for its length, an own card with a chosen format or with no barcode, and the format
 * picker's list.
 */
package ro.daldalio.virtualcard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import ro.daldalio.virtualcard.activities.ActivityAddCard;
import ro.daldalio.virtualcard.activities.ActivityCardDetailsContainer;
import ro.daldalio.virtualcard.activities.ActivityChooseBarcode;
import ro.daldalio.virtualcard.activities.ActivityScanCard;
import ro.daldalio.virtualcard.activities.BarcodeScannerActivity;
import ro.daldalio.virtualcard.data.Barcode;
import stubserver.Store;

public class AddCardTest extends CardsTestBase {

    /**
     * Clicks the view, then runs the main looper until idle. Handlers the click posts, such as
     * dialogs, started activities and database writes, have then run before the caller asserts.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Only sets the text and does not idle the looper; a later click is what makes the screen act
     * on it.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The request the activity started for a result, answered as the started screen would. */
    private static void answer(Activity a, Class<?> expected, int resultCode, Intent data) {
        // Takes the oldest pending startActivityForResult request. The assertion checks that it
        // targets the expected screen before any result is delivered.
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(expected.getName(), r.intent.getComponent().getClassName());
        // receiveResult delivers the code and data to the activity's onActivityResult under the
        // request's own code. The idle afterwards lets the work it posts finish.
        shadowOf(a).receiveResult(r.intent, resultCode, data);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Sets both the runtime permission and the camera system feature on the application's shadows,
     * as a device with a camera would report them.
     */
    private static void allowCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    @Test
    public void catalogueCardChosenByLetterScannedSavedAndSynced() {
        // Keeps the stub server's user so that the card it receives on the later sync can be read
        // back.
        Store.User u = signedInAndSynced();
        allowCamera();
        ActivityAddCard add = Robolectric.buildActivity(ActivityAddCard.class).setup().get();
        ListView list = add.findViewById(R.id.listView);
        LinearLayout letters = add.findViewById(R.id.letters);
        int row = -1, headers = 0; // a letter row (id -2) above each first letter, one letter in the bar each
        // Walks the whole adapter, counting header rows and remembering the position of catalogue
        // card 201. row stays -1 if that card is absent.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ro.daldalio.virtualcard.data.Card c = (ro.daldalio.virtualcard.data.Card) list.getAdapter().getItem(i);
            if (c.getId() == -2) headers++;
            if (c.getCardId() == 201) row = i;
        }
        // Each header row has one matching entry in the letter bar, so the two counts must agree.
        assertEquals(headers, letters.getChildCount());
        assertEquals(-2, ((ro.daldalio.virtualcard.data.Card) list.getAdapter().getItem(row - 1)).getId()); // "T"
        // performItemClick with a null view runs the list's item click listener for that position.
        // next then requires that it started the scan screen.
        list.performItemClick(null, row, 0);
        ActivityScanCard scan = next(add, ActivityScanCard.class);

        // This card requires its terms: a tap on the check box's text ticks it.
        android.widget.TextView tos = scan.findViewById(R.id.checkTOS);
        ((android.text.Spanned) tos.getText()).getSpans(0, 1, android.text.style.ClickableSpan.class)[0].onClick(tos);
        // With the terms ticked, the scan button must start the scanner screen for a result.
        click(scan, R.id.scanButton);
        // The scanner's answer carries the text it read and a format value. The assertion right
        // after checks the encoding name the app stored from them.
        answer(scan, BarcodeScannerActivity.class, Activity.RESULT_OK,
                new Intent().putExtra("scan_result", "TC-778899").putExtra("scan_result_type", 0x80));
        assertEquals("CODE_128", column("SELECT encoding FROM vc_user_cards WHERE barcode = 'TC-778899'"));

        // The negative button of the dialog shown after saving must lead on to the card details
        // screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        next(scan, ActivityCardDetailsContainer.class);

        // After the sync, the server holds the encoding in its own form. The local row has gained
        // a server id (server_c_id > 0) and the status asserted.
        sync();
        assertEquals("128", u.cards.values().iterator().next().get("encoding").getAsString());
        assertEquals("11", column("SELECT status FROM vc_user_cards WHERE barcode = 'TC-778899' AND server_c_id > 0"));
    }

    @Test
    public void typedCodeMustHaveAnAcceptedSize() {
        signedInAndSynced();
        allowCamera();
        // Opens the scan screen directly for catalogue card 101, passing the id extra.
        ActivityScanCard scan = Robolectric.buildActivity(ActivityScanCard.class, new Intent().putExtra("id", 101)).setup().get();
        click(scan, R.id.scanButton);
        answer(scan, BarcodeScannerActivity.class, 23, null); // "type the code"
        assertTrue(scan.findViewById(R.id.barcodeET).hasFocus());

        // Empty and wrong-length codes must each show a dialog and write no row. The first dialog
        // is dismissed so that isShowing after the second save refers to a dialog shown again.
        click(scan, R.id.saveButton); // empty
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        type(scan, R.id.barcodeET, "12345"); // accepted sizes 8 and 13
        click(scan, R.id.saveButton);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(column("SELECT id FROM vc_user_cards"));

        // A 13-digit code passes the length check and is stored for card 101 as EAN_13.
        type(scan, R.id.barcodeET, "5901234123457");
        click(scan, R.id.saveButton);
        assertEquals("EAN_13", column("SELECT encoding FROM vc_user_cards WHERE barcode = '5901234123457' AND c_id = 101"));
    }

    @Test
    public void ownCardWithChosenFormatOrWithoutBarcode() {
        signedInAndSynced();
        ActivityAddCard add = Robolectric.buildActivity(ActivityAddCard.class).setup().get();
        // The add button opens the scan screen with no catalogue card, for a card the user names.
        click(add, R.id.add);
        ActivityScanCard scan = next(add, ActivityScanCard.class);
        type(scan, R.id.supplierTV, "Gym");
        type(scan, R.id.barcodeET, "GYM-2024");
        // Saving an own card with a barcode asks the format picker for a result. The formatString
        // in its answer becomes the stored encoding.
        click(scan, R.id.saveButton);
        answer(scan, ActivityChooseBarcode.class, Activity.RESULT_OK, new Intent().putExtra("formatString", "CODE_39"));
        // Concatenating three columns lets one string show the encoding, the barcode flag and
        // catalogue id 0.
        assertEquals("CODE_39|1|0", column("SELECT encoding || '|' || has_barcode || '|' || c_id FROM vc_user_cards WHERE name = 'Gym'"));

        // Built without extras, the scan screen again stands for an own card.
        ActivityScanCard plain = Robolectric.buildActivity(ActivityScanCard.class).setup().get();
        type(plain, R.id.supplierTV, "Library");
        click(plain, R.id.withoutBarcode);
        type(plain, R.id.barcodeET, "L 42");
        click(plain, R.id.saveButton);
        assertEquals("0", column("SELECT has_barcode FROM vc_user_cards WHERE name = 'Library'"));
    }

    @Test
    public void chooseBarcodeListsOnlyFormatsThatDrawTheCode() {
        signedInAndSynced();
        // The picker receives the text to draw through the barcode extra.
        ActivityChooseBarcode choose = Robolectric.buildActivity(ActivityChooseBarcode.class,
                new Intent().putExtra("barcode", "ABC-1")).setup().get();
        ListView list = choose.findViewById(R.id.listView);
        List<String> formats = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            formats.add(((Barcode) list.getAdapter().getItem(i)).getFormatString());
        // Only formats that can encode ABC-1 are listed, in this order. Numeric-only formats such
        // as EAN-13 cannot hold letters, so they are absent.
        assertEquals(List.of("CODE_128", "CODE_39", "CODE_93", "QR_CODE"), formats);

        // Position 1 is CODE_39. The item click shows a dialog whose positive button sets the
        // activity's result.
        list.performItemClick(null, 1, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The result names the chosen format by string, in the same extra the scan screen reads in
        // the own-card test.
        assertEquals("CODE_39", shadowOf(choose).getResultIntent().getStringExtra("formatString"));
    }
}
