/*
 * Drives the login screen's forgotten-password link into ResetPasswordActivity against the stub
 * server. It tries an unknown address first, then a registered one, and checks the alert text, the
 * sent mail, the changed password hash and that confirming the alert closes the screen.
 */
package ro.daldalio.virtualcard;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import ro.daldalio.virtualcard.offline.LoginActivity;
import ro.daldalio.virtualcard.offline.ResetPasswordActivity;
import stubserver.Store;

import static org.junit.Assert.*;

public class ResetPasswordTest extends SignedInTestBase {

    @Test
    public void forgottenPasswordIsMailedFromTheLoginForm() {
        // Leaves a user row on the device with no session token.
        loggedOut();
        Store.User u = server.store.addUser("Dan", email(), "old-pass", false, 0);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.passwordForgotten).performClick();
        ResetPasswordActivity a = next(login, ResetPasswordActivity.class);

        ((EditText) a.findViewById(R.id.email)).setText("nobody@mail.example");
        a.findViewById(R.id.send).performClick();
        waitUntil(() -> alertMessage().contains("No account"), 5000);

        ((EditText) a.findViewById(R.id.email)).setText(u.email);
        a.findViewById(R.id.send).performClick();
        // Both the stub store's mail record and the confirmation alert must appear before the hash
        // is checked.
        waitUntil(() -> server.store.sentMail.containsKey(u.email) && alertMessage().equals(a.getString(R.string.ti_am_trimis_pe_mail_noua_ta_parola_)), 5000);
        assertNotEquals(Store.md5("old-pass"), u.passwordMd5);
        ok();
        assertTrue(a.isFinishing());
    }

}
