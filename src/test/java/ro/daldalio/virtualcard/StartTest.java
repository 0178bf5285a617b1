/*
 * Covers process start and first launch. The application's onCreate restores the saved session
 * from prefs and builds the service URLs, the launcher sends a fresh install to GDPRActivity, and
 * the consent flow runs from the permissions screen to the terms screen and back to LoginActivity.
 * Dialog clicks and fragment changes are delivered by idling the main looper, which current does
 * before it reads the container's fragment.
 */
package ro.daldalio.virtualcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import ro.daldalio.virtualcard.offline.GDPRActivity;
import ro.daldalio.virtualcard.offline.LoginActivity;
import ro.daldalio.virtualcard.offline.gdpr.FragmentPermissions;
import ro.daldalio.virtualcard.offline.gdpr.FragmentTCNEW;
import ro.daldalio.virtualcard.utils.Constants;

/** Process start, first launch and first-run consent. */
public class StartTest extends AppTestBase {

    /**
     * The prefs file that onCreate reads the saved session from in the first test.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("prefsFile", Context.MODE_PRIVATE);
    }

    @Test
    public void processStartLoadsSavedStateAndBuildsUrls() {
        prefs().edit().putString("token", "tok1").putString("name", "Ana").putInt("userId", 7)
                .putString("lang", "en").putString("countryId", "1").commit();
        // Runs onCreate again after the prefs are written, so the restored values come from them.
        RuntimeEnvironment.getApplication().onCreate();

        assertEquals("tok1", SerifulStelar.token);
        assertEquals(7, SerifulStelar.userId);
        assertEquals("en", SerifulStelar.lang);
        // The URLs point at the stub server and carry the saved language and country as query
        // parameters.
        assertTrue(Constants.LOGIN_WEBSERVICE, Constants.LOGIN_WEBSERVICE.startsWith(server.baseUrl()));
        assertTrue(Constants.LOGIN_WEBSERVICE, Constants.LOGIN_WEBSERVICE.contains("lang=en"));
        assertTrue(Constants.LOGIN_WEBSERVICE, Constants.LOGIN_WEBSERVICE.contains("country=1"));
    }

    @Test
    public void firstLaunchRoutesToConsent() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The manifest's launcher entry must be LoginActivity.
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        // On a fresh install, LoginActivity finishes and hands over to GDPRActivity showing its
        // permissions fragment.
        waitUntil(login::isFinishing, 5000);
        GDPRActivity gdpr = next(login, GDPRActivity.class);
        assertTrue(current(gdpr) instanceof FragmentPermissions);
    }

    @Test
    public void consentNeedsAChoiceThenBothTerms() {
        GDPRActivity gdpr = Robolectric.buildActivity(GDPRActivity.class).setup().get();
        Fragment perms = current(gdpr);

        // Agree with no box ticked stays on the permissions screen.
        perms.getView().findViewById(R.id.next).performClick();
        idle();
        assertTrue(current(gdpr) instanceof FragmentPermissions);

        // Skip offers two choices; "notifications" turns both on and moves to the terms.
        perms.getView().findViewById(R.id.exit).performClick();
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(2, choice.getListView().getAdapter().getCount());
        // Index 1 selects the second of the two listed choices.
        Shadows.shadowOf(choice.getListView()).performItemClick(1);
        idle();
        assertTrue(prefs().getBoolean("ch_h_1", false));
        assertTrue(prefs().getBoolean("ch_h_2", false));
        Fragment terms = current(gdpr);
        assertTrue(terms instanceof FragmentTCNEW);

        // "notifications" asked for location (the permission screen); one box is not enough.
        Shadows.shadowOf(gdpr).clearNextStartedActivities();
        ((CheckBox) terms.getView().findViewById(R.id.check1)).setChecked(true);
        terms.getView().findViewById(R.id.next).performClick();
        // A single ticked box starts nothing and leaves f_time_2 true.
        assertNull(Shadows.shadowOf(gdpr).getNextStartedActivity());
        assertTrue(prefs().getBoolean("f_time_2", true));

        ((CheckBox) terms.getView().findViewById(R.id.check2)).setChecked(true);
        // With both boxes ticked, next starts LoginActivity, clears f_time_2 and finishes the
        // consent screen.
        terms.getView().findViewById(R.id.next).performClick();
        assertEquals(LoginActivity.class.getName(),
                Shadows.shadowOf(gdpr).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs().getBoolean("f_time_2", true));
        assertTrue(gdpr.isFinishing());
    }

    /**
     * Idles first so that pending fragment transactions commit, then returns whatever fragment
     * sits in the container.
     */
    private static Fragment current(GDPRActivity activity) {
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void idle() {
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
