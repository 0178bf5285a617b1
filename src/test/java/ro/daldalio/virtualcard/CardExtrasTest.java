/*
 * Robolectric tests of features around a held card. They cover requesting a card through its form
 * and that form's validation, the menu showing submitted answers or terms, and the benefits web
 * page. They also cover stamp scans that add points, the wallet link, and the picture camera with
 * notes. Before each test a new stub-server user signs in and a sync fills the local tables and
 * the static data in SerifulStelar. Cards are placed either on the server only (heldCard, brought
 * by the next sync) or also in the local table (ownCard). localId maps a server id to the local
 * row id.
 */
package ro.daldalio.virtualcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ro.daldalio.virtualcard.activities.ActivityCardDetailsContainer;
import ro.daldalio.virtualcard.activities.ActivityRequestCard;
import ro.daldalio.virtualcard.activities.ActivityTerms;
import ro.daldalio.virtualcard.activities.ActivityViewCardForm;
import ro.daldalio.virtualcard.activities.BarcodeScannerActivity;
import ro.daldalio.virtualcard.fragments.CardPictureFragment;
import ro.daldalio.virtualcard.fragments.CartBenefitsFragment;
import ro.daldalio.virtualcard.offline.CameraPreview;
import ro.daldalio.virtualcard.data.Card;
import ro.daldalio.virtualcard.database.CardsTable;
import ro.daldalio.virtualcard.database.UserCardsTable;
import ro.daldalio.virtualcard.offline.LoginActivity;
import ro.daldalio.virtualcard.utils.WebServiceActivity;
import stubserver.Store;

/** Card requests and forms, benefits, loyalty points, pictures and notes, wallet. */
public class CardExtrasTest extends AppTestBase {

    /**
     * Set again before every test by returningUser.
     */
    private Application app;
    /**
     * The stub server's user for this test, also used to read back what the server holds.
     */
    private Store.User user;

    /** A returning user in country 1 whose catalogue came with the app's own sync. */
    @Before
    public void returningUser() {
        app = RuntimeEnvironment.getApplication();
        // System.nanoTime keeps the e-mail unique for each test, since every test adds its own
        // user to the server store.
        user = server.store.addUser("Ana Pop", "i5-" + System.nanoTime() + "@example.ro", "secret1", false, 0);
        signedInAs(user);
        // guest is static state on the app class; it is reset to 0 before the sync, as the other
        // sign-in helpers also do.
        SerifulStelar.guest = 0;
        sync();
    }

    /**
     * Pulls the user's cards into the database first, then populateGlobalData reloads the static
     * data, such as SerifulStelar.userCards, from it; the reverse order would leave the maps
     * without the just-synced cards.
     */
    private void sync() {
        WebServiceActivity.updateUserCards(app);
        SerifulStelar.populateGlobalData(app);
    }

    @Test
    public void requestCardThroughItsFormIsIssuedBySync() {
        ActivityRequestCard form = Robolectric.buildActivity(ActivityRequestCard.class,
                new Intent(app, ActivityRequestCard.class).putExtra("id", 401)).setup().get();
        // The form definition of the catalogue card, with its shop list.
        Spinner shops = field(form, "magazin");
        // The shop spinner is built from catalogue card 401's form definition and has two entries;
        // index 1 is selected below.
        assertEquals(2, shops.getCount());
        type(form, "nume", "Ana Pop");
        type(form, "email", "ana@example.ro");
        shops.setSelection(1);
        ((CheckBox) form.findViewById(R.id.check1)).setChecked(true);
        ((CheckBox) form.findViewById(R.id.checkTOS)).setChecked(true);
        // Saving with the name, e-mail, a shop and both boxes checked passes every check shown in
        // the next test.
        form.findViewById(R.id.saveButton).performClick();

        // Confirming the request and idling is expected to lead to LoginActivity as the next
        // started activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        next(form, LoginActivity.class);

        // The sync sends the request and brings back the issued card.
        sync();
        JsonObject held = server.store.user(user.id).cards.values().iterator().next();
        // The answers are kept under user_data, and the shop at spinner index 1 is stored as its
        // value "4001".
        assertEquals("4001", held.getAsJsonObject("user_data").get("magazin").getAsString());
        Card issued = SerifulStelar.userCards.values().iterator().next();
        // The locally stored barcode must equal the code the server issued.
        assertEquals(held.get("code").getAsString(), column(issued.getId(), "barcode"));
        assertEquals(401, issued.getCardId());
    }

    @Test
    public void requestFormRefusesMissingFieldsBadCnpAndUnacceptedTerms() {
        ActivityRequestCard form = Robolectric.buildActivity(ActivityRequestCard.class,
                new Intent(app, ActivityRequestCard.class).putExtra("id", 401)).setup().get();
        ((Spinner) field(form, "magazin")).setSelection(1);
        type(form, "nume", "Ana Pop");
        // With only the name and shop filled, the missing e-mail gives the "marked fields are
        // required" message.
        form.findViewById(R.id.saveButton).performClick();
        assertError(form.getString(R.string.toate_campurile_marcate_sunt_obligatorii));

        type(form, "email", "ana@example.ro");
        type(form, "cnp", "1234567890123");
        form.findViewById(R.id.saveButton).performClick();
        assertError(form.getString(R.string.cnp_ul_introdus_este_invalid_));

        // With the CNP emptied the next failure is the malformed e-mail, so an empty CNP is not
        // itself refused.
        type(form, "cnp", "");
        type(form, "email", "ana@");
        form.findViewById(R.id.saveButton).performClick();
        assertError(form.getString(R.string.adresa_de_mail_introdusa_este_invalida));

        type(form, "email", "ana@example.ro");
        // A valid form with the terms box unchecked is refused with the terms message.
        form.findViewById(R.id.saveButton).performClick();
        assertError(form.getString(R.string.agree_terms_msg));
        UserCardsTable cards = new UserCardsTable(app);
        cards.open();
        // After all four refusals nothing is recorded for catalogue card 401 and no activity is
        // started.
        assertEquals(-1, cards.hasCardOrRequest(401));
        cards.close();
        assertEquals(null, shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void requestFormOfOneFieldRefusesItWhileItHasFocus() {
        CardsTable catalogue = new CardsTable(app);
        catalogue.open();
        // Replaces card 401's can_apply value with a form of a single required e-mail field and an
        // empty barcode.
        catalogue.getDB().execSQL("UPDATE vc_supplier_cards SET can_apply = ? WHERE c_id = 401", new Object[]{
                "{\"formFields\":[{\"f\":\"email\",\"t\":\"email\",\"n\":\"email\",\"required\":\"1\"}],\"barcode\":\"\"}"});
        catalogue.close();
        ActivityRequestCard form = Robolectric.buildActivity(ActivityRequestCard.class,
                new Intent(app, ActivityRequestCard.class).putExtra("id", 401)).setup().get();
        ((EditText) field(form, "email")).requestFocus();
        // Saving an empty field while it holds focus gives the shorter all-fields-required message
        // rather than the marked-fields one.
        form.findViewById(R.id.saveButton).performClick();
        assertError(form.getString(R.string.toate_campurile_sunt_obligatorii));
    }

    @Test
    public void cardMenuShowsTheSubmittedFormElseTheCardsTerms() {
        // ownCard with answers stands for a card obtained through a request; userData holds its
        // three form answers.
        int formCard = ownCard(401, 4, "40100000077", 0,
                "{\"nume\":\"Ana Pop\",\"email\":\"ana@example.ro\",\"magazin\":\"4001\"}");
        ActivityCardDetailsContainer details = open(formCard);
        shadowOf(details).clickMenuItem(R.id.terms);
        ActivityViewCardForm form = next(details, ActivityViewCardForm.class);
        android.view.ViewGroup rows = form.findViewById(R.id.fieldsContainer);
        // One row per stored answer, in the order name, e-mail, shop, with the name first.
        assertEquals(3, rows.getChildCount());
        assertEquals("Ana Pop", ((TextView) rows.getChildAt(0).findViewById(R.id.txt)).getText().toString());
        assertTrue(((CheckBox) form.findViewById(R.id.check1)).isChecked());

        // With null answers, the same menu item opens the catalogue card's terms text.
        ActivityCardDetailsContainer plain = open(ownCard(201, 2, "TC1234567", 0, null));
        shadowOf(plain).clickMenuItem(R.id.terms);
        assertEquals("Member terms", next(plain, ActivityTerms.class).getIntent().getStringExtra("terms"));
    }

    @Test
    public void benefitsTabShowsTheLoyaltyProgramOfAPointsCard() {
        // Supplier 2 card with 2 points; rl_2 selects the benefits tab.
        ActivityCardDetailsContainer details = open(ownCard(201, 2, "TC1234567", 2, null));
        details.findViewById(R.id.rl_2).performClick();
        WebView web = benefits(details);
        // Until the WebView has been given data the expression is the text "null", so the check
        // keeps failing without throwing; it polls up to 10 s for the points line.
        waitUntil(() -> String.valueOf(shadowOf(web).getLastLoadData() == null ? null : shown(web))
                .contains("Points: 2"), 10000);
        // For a points card, the page starts with the supplier's text and then the loyalty program
        // description.
        assertTrue(shown(web).startsWith("Member prices<br><br><p>One point for every visit"));

        // A supplier without points shows the card's own description.
        ActivityCardDetailsContainer plain = open(ownCard(101, 1, "5901234123457", 0, null));
        // For supplier 1, which has no points program, the page is only the card's description.
        plain.findViewById(R.id.rl_2).performClick();
        assertEquals("Points on every basket", shown(benefits(plain)));
    }

    @Test
    public void stampScanAddsPointsAndShowsTheServersRefusal() {
        // The card exists only on the server, with 2 points, until the sync brings it.
        int serverId = heldCard(201, 2, "TC1234567", 2);
        sync();
        ActivityCardDetailsContainer details = open(localId(serverId));
        TextView points = details.findViewById(R.id.points);
        // The points label shows the count and the localised points word.
        assertEquals("2 " + details.getString(R.string.points), points.getText().toString());
        // The camera permission is granted before the stamp button is tapped.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);

        // The server accepts this stamp code, and the label goes from 2 to 5 points.
        scan(details, "TC-STAMP-BIRTHDAY");
        waitUntil(() -> points.getText().toString().startsWith("5 "), 10000);
        // The server's stored card also holds 5 points.
        assertEquals(5, server.store.user(user.id).cards.get(serverId).get("points").getAsInt());

        // A code the server refuses shows the server's message in a dialog, and the points label
        // stays at 5.
        scan(details, "SOMETHING-ELSE");
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.text) != null, 10000);
        assertError("This code is not a stamp of your card");
        assertTrue(points.getText().toString().startsWith("5 "));
    }

    @Test
    public void huaweiWalletOpensThePassOrShowsTheServersError() {
        int serverId = heldCard(401, 4, "40100000077", 0);
        sync();
        ActivityCardDetailsContainer details = open(localId(serverId));
        // The wallet menu item is expected to start an activity for a result, with the pass in the
        // intent's data.
        shadowOf(details).clickMenuItem(R.id.huaweiWallet);
        waitUntil(() -> shadowOf(details).peekNextStartedActivityForResult() != null, 10000);
        String link = shadowOf(details).getNextStartedActivityForResult().intent.getDataString();
        assertTrue(link, link.startsWith("hms://www.huawei.com/payapp/{"));
        // The prefix checked above is 29 characters long and ends with "{"; the substring drops it
        // and the last character, and the rest is base64url-decoded into the pass text.
        String pass = new String(java.util.Base64.getUrlDecoder().decode(link.substring(29, link.length() - 1)));
        assertTrue(pass, pass.contains("\"barcode\":\"40100000077\""));

        // The card is gone from the server (removed elsewhere): its error is shown.
        server.store.user(user.id).cards.remove(serverId);
        // With the card removed from the server, the same menu item shows the server's error
        // instead of starting an activity.
        shadowOf(details).clickMenuItem(R.id.huaweiWallet);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.text) != null, 10000);
        assertError("Card not found");
    }

    @Test
    public void cardPictureTabStartsTheCameraAndNotesAreSynced() {
        int serverId = heldCard(101, 1, "5901234123457", 0);
        sync();
        int id = localId(serverId);
        ActivityCardDetailsContainer details = open(id);
        // rl_3 selects the pictures tab.
        details.findViewById(R.id.rl_3).performClick();
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        page(details, CardPictureFragment.class).getView().findViewById(R.id.edit_img).performClick();
        // The picture button starts the camera screen for a result.
        Intent shot = shadowOf(details).getNextStartedActivityForResult().intent;

        assertEquals(CameraPreview.class.getName(), shot.getComponent().getClassName());
        assertEquals(id, shot.getIntExtra("cardId", 0));
        // faceId 0 is the front side; the default of -1 shows the extra was really set.
        assertEquals(0, shot.getIntExtra("faceId", -1));

        EditText notes = details.findViewById(R.id.notes);
        notes.setText("Locker 12");
        details.findViewById(R.id.save).performClick();
        // Saving notes writes image_notes locally first, and the following sync carries them to
        // the server.
        assertEquals("Locker 12", column(id, "image_notes"));
        sync();
        assertEquals("Locker 12", server.store.user(user.id).cards.get(serverId).get("image_notes").getAsString());
    }

    /**
     * Idles the main looper so pending fragment transactions commit, then searches the whole
     * fragment tree and fails the test if no shown fragment of the type is found.
     */
    private static <T extends Fragment> T page(androidx.fragment.app.FragmentActivity activity, Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        T found = find(activity.getSupportFragmentManager(), type);
        assertNotNull(type.getSimpleName() + " shown", found);
        return found;
    }

    /**
     * Depth-first over each fragment and then its child fragments, returning the first match.
     * Fragments without a view are skipped, because tests use the view right away, but their
     * children are still searched. Returns null when nothing matches.
     */
    private static <T extends Fragment> T find(androidx.fragment.app.FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && f.getView() != null)
                return type.cast(f);
            T inner = find(f.getChildFragmentManager(), type);
            if (inner != null)
                return inner;
        }
        return null;
    }

    /** A card the server holds for the user; the next sync brings it. */
    private int heldCard(int catalogueId, int supplier, String code, int points) {
        int serverId = server.store.newCardId();
        JsonObject c = new JsonObject();
        c.addProperty("id", serverId);
        c.addProperty("card_id", catalogueId);
        c.addProperty("name", "Card " + catalogueId);
        c.addProperty("supplier", String.valueOf(supplier));
        c.addProperty("code", code);
        c.addProperty("encoding", "128");
        c.addProperty("has_barcode", true);
        c.addProperty("points", points);
        c.addProperty("instant", -1);
        c.addProperty("image_notes", "");
        c.addProperty("last_update_timestamp", "1700000000");
        server.store.user(user.id).cards.put(serverId, c);
        return serverId;
    }

    /** A synced card as the sync (and, with form answers, a card request) leaves it in the table. */
    private int ownCard(int catalogueId, int supplier, String code, int points, String userData) {
        int serverId = heldCard(catalogueId, supplier, code, points);
        UserCardsTable cards = new UserCardsTable(app);
        cards.open();
        int id = (int) cards.insert(catalogueId, serverId, user.id, "Card " + catalogueId, "" + supplier, code, "CODE_128",
                -1, 11, "", 1, 0, 0, points, -1, 1, 1, 2, 2, 2, 2, 2, userData);
        cards.close();
        SerifulStelar.populateGlobalData(app);
        return id;
    }

    private int localId(int serverId) {
        // Searches the cards loaded by the last populateGlobalData; a card not yet synced fails
        // the test with an AssertionError.
        for (Card c : SerifulStelar.userCards.values())
            if (c.getServerCardId() == serverId)
                return c.getId();
        throw new AssertionError("card " + serverId + " not synced");
    }

    private ActivityCardDetailsContainer open(int cardId) {
        // Only the local card_id extra is given here.
        return Robolectric.buildActivity(ActivityCardDetailsContainer.class,
                new Intent(app, ActivityCardDetailsContainer.class).putExtra("card_id", cardId)).setup().get();
    }

    /**
     * Looks only one level deep: tab pages live in the child fragment managers of the activity's
     * top-level fragments. A page whose view is not created yet is passed over.
     */
    private static WebView benefits(ActivityCardDetailsContainer details) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : details.getSupportFragmentManager().getFragments())
            for (Fragment page : f.getChildFragmentManager().getFragments())
                if (page instanceof CartBenefitsFragment && page.getView() != null)
                    return page.getView().findViewById(R.id.web);
        throw new AssertionError("benefits tab not shown");
    }

    /** The page given to the WebView, which takes it base64-encoded. */
    private static String shown(WebView web) {
        // Flag 0 is Base64.DEFAULT; the bytes are read as UTF-8.
        return new String(android.util.Base64.decode(shadowOf(web).getLastLoadData().data, 0), java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Taps the stamp button and plays the scanner's answer. */
    private static void scan(ActivityCardDetailsContainer details, String qr) {
        details.findViewById(R.id.scanBtn).performClick();
        // The stamp button is expected to start BarcodeScannerActivity for a result.
        Intent scanner = shadowOf(details).getNextStartedActivityForResult().intent;
        assertEquals(BarcodeScannerActivity.class.getName(), scanner.getComponent().getClassName());
        // Delivers the scanner's answer as the scan_result extra with RESULT_OK, as if the scanner
        // had read that text.
        shadowOf(details).receiveResult(scanner, android.app.Activity.RESULT_OK, new Intent().putExtra("scan_result", qr));
    }

    /**
     * Reads one column of the local card row as text; the row is expected to exist.
     */
    private String column(int cardId, String name) {
        UserCardsTable cards = new UserCardsTable(app);
        cards.open();
        Cursor c = cards.fetchCard(cardId);
        c.moveToFirst();
        String value = c.getString(c.getColumnIndex(name));
        c.close();
        cards.close();
        return value;
    }

    /** The input of a form field (a shop's row and its spinner carry the same tag). */
    private static <T extends android.view.View> T field(android.app.Activity a, String tag) {
        // A shop row and its spinner carry the same tag, so the tagged view is either the input
        // itself (id txt) or a row that contains it.
        android.view.View v = a.findViewById(R.id.fieldsContainer).findViewWithTag(tag);
        return (T) (v.getId() == R.id.txt ? v : v.findViewById(R.id.txt));
    }

    private static void type(android.app.Activity a, String field, String text) {
        ((EditText) field(a, field)).setText(text);
    }

    /**
     * Idles so the dialog is shown, then compares its text with the message and dismisses it.
     */
    private static void assertError(String message) {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        assertEquals(message, ((TextView) d.findViewById(R.id.text)).getText().toString());
        d.dismiss();
    }
}
