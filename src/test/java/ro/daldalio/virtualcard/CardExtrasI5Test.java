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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ro.daldalio.virtualcard.activities.ActivityRequestCard;
import ro.daldalio.virtualcard.data.Card;
import ro.daldalio.virtualcard.database.UserCardsTable;
import ro.daldalio.virtualcard.offline.LoginActivity;
import ro.daldalio.virtualcard.utils.Constants;
import ro.daldalio.virtualcard.utils.WebServiceActivity;
import stubserver.Store;

/** Issue 5: card requests and forms, benefits, loyalty points, pictures and notes, wallet. */
public class CardExtrasI5Test extends AppTestBase {

    private Application app;
    private Store.User user;

    /** A returning user in country 1 whose catalogue came with the app's own sync. */
    @Before
    public void returningUser() {
        app = RuntimeEnvironment.getApplication();
        user = server.store.addUser("Ana Pop", "i5-" + System.nanoTime() + "@example.ro", "secret1", false, 0);
        String token = server.store.issueToken(user);
        app.getSharedPreferences("prefsFile", 0).edit().putString("token", token).putInt("userId", user.id)
                .putString("name", user.name).putInt("guest", 0).putString("lang", "ro").putString("countryId", "1").commit();
        SerifulStelar.token = token;
        SerifulStelar.userId = user.id;
        SerifulStelar.guest = 0;
        SerifulStelar.lang = "ro";
        SerifulStelar.countryId = "1";
        Constants.setWSConstants();
        sync();
    }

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
        assertEquals(2, shops.getCount());
        type(form, "nume", "Ana Pop");
        type(form, "email", "ana@example.ro");
        shops.setSelection(1);
        ((CheckBox) form.findViewById(R.id.check1)).setChecked(true);
        ((CheckBox) form.findViewById(R.id.checkTOS)).setChecked(true);
        form.findViewById(R.id.saveButton).performClick();

        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        next(form, LoginActivity.class);

        sync();
        JsonObject held = server.store.user(user.id).cards.values().iterator().next();
        assertEquals("4001", held.getAsJsonObject("user_data").get("magazin").getAsString());
        Card issued = SerifulStelar.userCards.values().iterator().next();
        assertEquals(held.get("code").getAsString(), column(issued.getId(), "barcode"));
        assertEquals(401, issued.getCardId());
    }

    @Test
    public void requestFormRefusesMissingFieldsBadCnpAndUnacceptedTerms() {
        ActivityRequestCard form = Robolectric.buildActivity(ActivityRequestCard.class,
                new Intent(app, ActivityRequestCard.class).putExtra("id", 401)).setup().get();
        ((Spinner) field(form, "magazin")).setSelection(1);
        type(form, "nume", "Ana Pop");
        form.findViewById(R.id.saveButton).performClick();
        assertError(form.getString(R.string.toate_campurile_marcate_sunt_obligatorii));

        type(form, "email", "ana@example.ro");
        type(form, "cnp", "1234567890123");
        form.findViewById(R.id.saveButton).performClick();
        assertError(form.getString(R.string.cnp_ul_introdus_este_invalid_));

        type(form, "cnp", "");
        type(form, "email", "ana@");
        form.findViewById(R.id.saveButton).performClick();
        assertError(form.getString(R.string.adresa_de_mail_introdusa_este_invalida));

        type(form, "email", "ana@example.ro");
        form.findViewById(R.id.saveButton).performClick();
        assertError(form.getString(R.string.agree_terms_msg));
        assertTrue(SerifulStelar.userCards.isEmpty());
        assertEquals(null, shadowOf(form).getNextStartedActivity());
    }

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
        android.view.View v = a.findViewById(R.id.fieldsContainer).findViewWithTag(tag);
        return (T) (v.getId() == R.id.txt ? v : v.findViewById(R.id.txt));
    }

    private static void type(android.app.Activity a, String field, String text) {
        ((EditText) field(a, field)).setText(text);
    }

    private static void assertError(String message) {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        assertEquals(message, ((TextView) d.findViewById(R.id.text)).getText().toString());
        d.dismiss();
    }
}
