/*
 * Runs LoginActivity and RegisterActivity under Robolectric against the stub server's store and
 * checks the statics in SerifulStelar, the shared preferences and the activities started next.
 * afterConsent sets up the preferences and statics the app reads at start and rebuilds the
 * web-service URLs from them, so each test calls it before launching anything. launch and launcher
 * build LoginActivity. waitForNext polls for the next started activity, and toMain follows the
 * chain that leads to MainActivity after a login reply. The tests cover first-run language
 * detection, guest sign-up and guest re-login, e-mail login and a wrong password, the offline MD5
 * check, registration, and login with only a stored token.
 */
package ro.daldalio.virtualcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.Permission;

import ro.daldalio.virtualcard.database.UserTable;
import ro.daldalio.virtualcard.offline.LoginActivity;
import ro.daldalio.virtualcard.offline.RegisterActivity;
import ro.daldalio.virtualcard.utils.Constants;
import stubserver.Store;

/** First-run language detection, guest sign-up, e-mail login and registration, token re-login. */
public class AccountTest extends AppTestBase {

    /** State the consent screens and the language detection leave (prefs and the statics read from them). */
    private static SharedPreferences afterConsent(String lang) {
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("prefsFile", Context.MODE_PRIVATE);
        // f_time_2 set to false, together with lang and countryId, stands in for a finished first
        // run.
        sp.edit().putBoolean("f_time_2", false).putString("lang", lang).putString("countryId", "1").commit();
        SerifulStelar.lang = lang;
        // An empty lang also leaves countryId empty, and the first-run test relies on this to
        // start detection.
        SerifulStelar.countryId = lang.isEmpty() ? "" : "1";
        // This call must come after the statics are set, because the URLs it builds carry lang and
        // country, as the first-run test asserts.
        Constants.setWSConstants();
        return sp;
    }

    private static LoginActivity launch(Intent intent) {
        // The component is set explicitly, so an intent built by a test, such as the logout one,
        // targets LoginActivity.
        intent.setClassName("ro.daldalio.virtualcard", LoginActivity.class.getName());
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private static LoginActivity launcher() {
        // The launcher intent reproduces a start from the home screen.
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    private static void waitForNext(Activity a) {
        // The long limit covers a start that only follows a server reply.
        waitUntil(() -> Shadows.shadowOf(a).peekNextStartedActivity() != null, 15000);
    }

    /** After a login reply: the card sync restarts LoginActivity, which opens MainActivity. */
    private static MainActivity toMain(LoginActivity login) {
        // The first reply restarts LoginActivity, and only the restarted instance opens
        // MainActivity, so there are two waits and two hops.
        waitForNext(login);
        LoginActivity again = next(login, LoginActivity.class);
        waitForNext(again);
        return next(again, MainActivity.class);
    }

    private static String latestError() {
        // The loader is an AlertDialog too: wait for the message that replaces it.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 15000);
        // String.valueOf turns a null message into "null", so the assertion reports it instead of
        // throwing.
        return String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void firstRunDetectsLanguageAndCountryThenRestarts() {
        // With an empty language, LoginActivity runs detection instead of a normal start.
        SharedPreferences sp = afterConsent("");
        // The activity ends the process with System.exit. checkExit turns that call into an
        // exception the test can catch, and the empty permission checks let everything else run,
        // including the reset in the finally block.
        SecurityManager noExit = new SecurityManager() {
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkPermission(Permission perm, Object context) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        };
        System.setSecurityManager(noExit);
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        try {
            SecurityException exit = assertThrows(SecurityException.class, () -> {
                controller.setup();
                // The condition is never true, so this block ends only with the exit's exception
                // or when the time limit runs out.
                waitUntil(() -> false, 90000);
            });
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // The security manager is removed so that later tests in the same JVM are not
            // affected.
            System.setSecurityManager(null);
        }
        LoginActivity login = controller.get();
        // The lookup host is unreachable here: the code's fallback country RO, found in countries.txt.
        assertEquals("ro", sp.getString("lang", null));
        assertEquals("1", sp.getString("countryId", null));
        assertEquals(10, sp.getLong("lastGeneralServerSync", 0));
        assertTrue(sp.getBoolean("shouldSync", false));
        assertTrue(Constants.LOGIN_WEBSERVICE.contains("&lang=ro&country=1"));
        Intent restart = Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("wait", false));
        // Only the two task flags are masked out, so any other flags on the restart intent do not
        // matter.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Test
    public void freshInstallSignsUpAGuestThenTheGuestLogsInAgain() {
        afterConsent("ro");
        // The user count is taken first, to prove that exactly one guest is created.
        int before = server.store.users().size();
        toMain(launcher());
        assertEquals(before + 1, server.store.users().size());
        Store.User guest = server.store.user(SerifulStelar.userId);
        assertTrue(guest.guest);
        assertEquals(1, SerifulStelar.guest);
        assertEquals(guest, server.store.userByToken(SerifulStelar.token));

        // Drawer logout: the session is dropped and LoginActivity becomes the guest again.
        String oldToken = SerifulStelar.token;
        // Clearing the session and the queued starts means toMain sees only the chain this logout
        // causes.
        SerifulStelar.token = null;
        SerifulStelar.userId = 0;
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        toMain(launch(new Intent().putExtra("logout", 1)));
        // The count is unchanged: the same guest is logged in again with a new token.
        assertEquals(before + 1, server.store.users().size());
        assertEquals(guest.id, SerifulStelar.userId);
        assertTrue(!oldToken.equals(SerifulStelar.token));
        assertEquals(guest, server.store.userByToken(SerifulStelar.token));
    }

    /** A logged-out start: a user row is kept, so the login form shows. */
    private static LoginActivity loginForm(String email, String password) {
        afterConsent("ro");
        UserTable users = new UserTable(RuntimeEnvironment.getApplication());
        users.open();
        // A user row with an empty token marks a logged-out start.
        users.insert(900, "Old", "old@example.org", Store.md5("x"), "", 0);
        users.close();
        LoginActivity login = launcher();
        login.findViewById(R.id.email_login).performClick();
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        // The method returns right after the tap, and each caller waits for the outcome itself.
        login.findViewById(R.id.login).performClick();
        return login;
    }

    @Test
    public void emailLoginOpensMain() {
        Store.User u = server.store.addUser("Ana", "ana.i3a@example.org", "secret1", false, 1);
        toMain(loginForm("ana.i3a@example.org", "secret1"));
        assertEquals(u.id, SerifulStelar.userId);
        assertEquals("Ana", SerifulStelar.name);
        assertEquals(0, SerifulStelar.guest);
        assertEquals(u, server.store.userByToken(SerifulStelar.token));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        server.store.addUser("Bob", "bob.i3a@example.org", "secret1", false, 0);
        LoginActivity login = loginForm("bob.i3a@example.org", "wrong");
        assertEquals("Wrong email or password", latestError());
        // A failed login starts no activity.
        assertEquals(null, Shadows.shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void offlineLoginChecksTheStoredMd5() {
        UserTable users = new UserTable(RuntimeEnvironment.getApplication());
        users.open();
        // The stored row holds the MD5 of the password and a token, and these are all an offline
        // login can check against.
        users.insert(77, "Dan", "dan.i3a@example.org", Store.md5("secret1"), "tok77", 0);
        users.close();
        // Pointing the base URL at a local port makes the web calls fail. loginForm calls
        // afterConsent, and so rebuilds the constants after this property is set.
        System.setProperty("virtualcard.base_url", "http://127.0.0.1:9/");
        try {
            LoginActivity wrong = loginForm("dan.i3a@example.org", "nope");
            // A wrong password is rejected by comparing MD5 values locally.
            assertTrue(latestError().startsWith("Autentificarea a esuat"));
            LoginActivity login = loginForm("dan.i3a@example.org", "secret1");
            // An offline login goes straight to MainActivity with no sync restart, so there is one
            // wait and not toMain's two.
            waitForNext(login);
            assertEquals(MainActivity.class.getName(),
                    Shadows.shadowOf(login).getNextStartedActivity().getComponent().getClassName());
            assertEquals(77, SerifulStelar.userId);
            assertEquals("tok77", SerifulStelar.token);
            assertEquals("Dan", SerifulStelar.name);
        } finally {
            // The base URL and the constants are restored so that later tests reach the stub
            // server again.
            System.setProperty("virtualcard.base_url", server.baseUrl());
            Constants.setWSConstants();
        }
    }

    @Test
    public void registerWithEmailLogsInOrShowsTheServersMessage() {
        afterConsent("ro");
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(reg, R.id.email, "eva.i3a@example.org");
        type(reg, R.id.password, "secret1");
        reg.findViewById(R.id.checkTOS).performClick();
        assertTrue(((CheckedTextView) reg.findViewById(R.id.checkTOS)).isChecked());
        reg.findViewById(R.id.saveButton).performClick();
        // The first save has no name and is refused with this message, even though the terms box
        // is ticked.
        assertEquals("Missing field: name", latestError());

        type(reg, R.id.name, "Eva");
        reg.findViewById(R.id.saveButton).performClick();
        // A registration opens LoginActivity, which then opens MainActivity.
        waitForNext(reg);
        LoginActivity login = next(reg, LoginActivity.class);
        waitForNext(login);
        next(login, MainActivity.class);
        Store.User u = server.store.userByEmail("eva.i3a@example.org");
        assertEquals(u.id, SerifulStelar.userId);
        assertEquals("Eva", SerifulStelar.name);
    }

    @Test
    public void tokenWithoutNameLogsInAgainWithTheToken() {
        Store.User u = server.store.addUser("Gia", "gia.i3a@example.org", "secret1", false, 0);
        SharedPreferences sp = afterConsent("ro");
        String token = server.store.issueToken(u);
        // The stored token and id are kept but the name is emptied, in both the prefs and the
        // statics.
        sp.edit().putString("token", token).putString("name", "").putInt("userId", u.id).commit();
        SerifulStelar.token = token;
        SerifulStelar.name = "";
        SerifulStelar.userId = u.id;
        LoginActivity login = launcher();
        assertEquals(View.VISIBLE, login.findViewById(R.id.upgrade).getVisibility());
        // Logging in again with the token brings back the name and saves it to the prefs.
        toMain(login);
        assertEquals("Gia", SerifulStelar.name);
        assertEquals("Gia", sp.getString("name", null));
        assertEquals(u, server.store.userByToken(SerifulStelar.token));
    }
}
