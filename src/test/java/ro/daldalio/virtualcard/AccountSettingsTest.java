/*
 * Drives ActivityAccountSettings under Robolectric against the stub server's Store. One test edits
 * and saves a signed-in user's profile, checks the server record and the SerifulStelar statics,
 * then deletes the account through the popup menu. The other checks that the save is refused until
 * the terms box is ticked, then that registering works. Both wait on alert messages with
 * waitUntil, because the results only show up after the server replies, and both end by checking
 * that LoginActivity is started next.
 */
package ro.daldalio.virtualcard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ro.daldalio.virtualcard.activities.ActivityAccountSettings;
import ro.daldalio.virtualcard.database.UserTable;
import ro.daldalio.virtualcard.offline.LoginActivity;
import stubserver.Store;

import static org.junit.Assert.*;

public class AccountSettingsTest extends SignedInTestBase {

    @Test
    public void editSaveThenDeleteAccount() {
        Store.User u = signedIn(false);
        ActivityAccountSettings a = Robolectric.buildActivity(ActivityAccountSettings.class).setup().get();
        assertEquals("Ana", ((EditText) a.findViewById(R.id.name)).getText().toString());
        ((EditText) a.findViewById(R.id.name)).setText("Ana Maria");
        ((EditText) a.findViewById(R.id.password)).setText("secret2");
        // Each checkbox is clicked once, which flips it from the state signedIn left it in.
        a.findViewById(R.id.chkNewsletter).performClick();
        a.findViewById(R.id.chkNotifications).performClick();
        a.findViewById(R.id.saveButton).performClick();
        waitUntil(() -> alertMessage().equals(a.getString(R.string.datele_dumneavoastra_au_fost_modificate_cu_success_)), 5000);
        assertEquals("Ana Maria", u.name);
        // The server keeps only the MD5 of the new password, so the test compares against
        // Store.md5 of the typed text.
        assertEquals(Store.md5("secret2"), u.passwordMd5);
        assertEquals(1, u.newsletter);
        // The newsletter flag is stored as a number and noMoreOffers as the string "1".
        assertEquals("1", u.noMoreOffers);
        // The app's in-memory name is updated as well as the server record.
        assertEquals("Ana Maria", SerifulStelar.name);

        // The menu's delete, confirmed: the server deletes the account, then the app its own copy.
        a.toggleMenu(a.findViewById(R.id.back1));
        // toggleMenu opens a PopupWindow, which is found through the application shadow's latest
        // popup and whose content view holds the delete entry.
        PopupWindow menu = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.deleteAccount).performClick();
        ok();
        waitUntil(() -> alertMessage().equals(a.getString(R.string.cont_sters)), 5000);
        // The account is gone from the server before the local cleanup is checked.
        assertNull(server.store.user(u.id));
        ok();
        // After the second dialog is dismissed, the session token is cleared and the local user
        // row's last login reads "none".
        assertNull(SerifulStelar.token);
        UserTable t = new UserTable(a);
        t.open();
        assertEquals("none", t.fetchUserLastLogin(u.id));
        t.close();
        next(a, LoginActivity.class);
    }

    @Test
    public void guestMustTickTermsToRegister() {
        Store.User u = signedIn(true);
        ActivityAccountSettings a = Robolectric.buildActivity(ActivityAccountSettings.class).setup().get();
        // The terms link opens ActivityTC without ticking the box, so the save below is still
        // refused.
        a.findViewById(R.id.tos).performClick();
        next(a, ro.daldalio.virtualcard.offline.gdpr.ActivityTC.class);
        ((EditText) a.findViewById(R.id.name)).setText("Ion");
        // A new address from email() is kept so it can be compared with the server record after
        // saving.
        String mail = email();
        ((EditText) a.findViewById(R.id.email)).setText(mail);
        ((EditText) a.findViewById(R.id.password)).setText("pw123");
        a.findViewById(R.id.saveButton).performClick();
        // The refusal is a plain Dialog whose message sits in a TextView with id text, so it is
        // read from the view and not from an alert message.
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.agree_terms_msg), ((TextView) error.findViewById(R.id.text)).getText().toString());

        a.findViewById(R.id.checkTOS).performClick();
        a.findViewById(R.id.saveButton).performClick();
        waitUntil(() -> alertMessage().equals(a.getString(R.string.datele_dumneavoastra_au_fost_modificate_cu_success_)), 5000);
        assertFalse(u.guest);
        assertEquals(mail, u.email);
        // The app's guest flag is cleared along with the server's.
        assertEquals(0, SerifulStelar.guest);
        // A guest who became registered goes back through the login screen.
        ok();
        next(a, LoginActivity.class);
    }
}
