package ro.daldalio.virtualcard;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import ro.daldalio.virtualcard.database.UserTable;
import stubserver.Store;

/** Account tests: a user signed in as the app's own login leaves it (statics, prefs and vc_user row). */
public abstract class SignedInTestBase extends AppTestBase {
    private static final AtomicInteger n = new AtomicInteger();

    protected static String email() {
        return "i8_" + n.incrementAndGet() + "_" + System.nanoTime() + "@mail.example";
    }

    /** Taps the latest alert dialog's positive button; the dialog delivers the click through the main looper. */
    protected static void ok() {
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The message of the latest alert dialog, "" when none. */
    protected static String alertMessage() {
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? "" : String.valueOf(org.robolectric.Shadows.shadowOf(d).getMessage());
    }

    protected static Store.User signedIn(boolean guest) {
        Store.User u = server.store.addUser(guest ? " " : "Ana", email(), "secret1", guest, 0);
        String token = server.store.issueToken(u);
        SerifulStelar app = (SerifulStelar) RuntimeEnvironment.getApplication();
        SerifulStelar.token = token;
        SerifulStelar.userId = u.id;
        SerifulStelar.name = u.name;
        SerifulStelar.guest = guest ? 1 : 0;
        SerifulStelar.lang = "en";
        SerifulStelar.countryId = "1";
        app.getSharedPreferences("prefsFile", Context.MODE_PRIVATE).edit().putBoolean("f_time_1", false).putBoolean("f_time_2", false).commit();
        app.saveState();
        UserTable t = new UserTable(app);
        t.open();
        t.insert(u.id, u.name, u.email, u.passwordMd5, token, SerifulStelar.guest);
        t.close();
        return u;
    }

    /** The state after the account screen's logout: a user row on the device, no session. */
    protected static void loggedOut() {
        signedIn(false);
        SerifulStelar.token = null;
        SerifulStelar.userId = 0;
        ((SerifulStelar) RuntimeEnvironment.getApplication()).saveState();
    }
}
