/*
 * Robolectric tests for the main screen's drawer items and the screens they open, run with a user
 * from SignedInTestBase.signedIn (true gives a guest). main builds a fresh MainActivity for each
 * step, and next takes the activity it started; tutorial and promptsShown pick the tutorial and
 * the prompts out of everything else the app starts or shows. State is checked in SerifulStelar's
 * statics, the prefsFile shared preferences and the stub server's user records, often after
 * waitUntil because replies come back asynchronously.
 */
package ro.daldalio.virtualcard;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ro.daldalio.virtualcard.activities.ActivityFeedback;
import ro.daldalio.virtualcard.activities.ActivityTerms;
import ro.daldalio.virtualcard.activities.ActivityLocalisation;
import ro.daldalio.virtualcard.fragments.ActivityPPandTC;
import ro.daldalio.virtualcard.offline.LoginActivity;
import ro.daldalio.virtualcard.offline.TutorialActivity;
import ro.daldalio.virtualcard.offline.RegisterActivity;
import ro.daldalio.virtualcard.offline.gdpr.ActivityPP;
import ro.daldalio.virtualcard.utils.SwipeDismissListViewTouchListener;
import stubserver.Store;

import static org.junit.Assert.*;

/** The drawer's account items and the screens it opens. */
public class DrawerTest extends SignedInTestBase {

    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void registeredUserLogsOutAndBecomesAGuest() {
        Store.User u = signedIn(false);
        MainActivity main = main();
        // A registered user has no login item; the sync item must request a sync on the app's
        // account for the cards authority.
        assertEquals(View.GONE, main.findViewById(R.id.drawerLogin).getVisibility());
        main.findViewById(R.id.drawerSync).performClick();
        assertTrue(org.robolectric.shadows.ShadowContentResolver.getStatus(ro.daldalio.virtualcard.sync.AuthenticatorService.GetAccount(),
                ro.daldalio.virtualcard.utils.Sync.AUTHORITY_CARDS).syncRequests > 0);
        main.findViewById(R.id.drawerLogout).performClick();
        next(main, LoginActivity.class);
        // Logging out opens LoginActivity, which gets a new guest token; the wait is longer
        // because that goes through the server.
        waitUntil(() -> SerifulStelar.token != null && SerifulStelar.guest == 1, 15000);
        Store.User guest = server.store.userByToken(SerifulStelar.token);
        assertTrue(guest.guest);
        // The token belongs to a newly made guest, not to the user who logged out.
        assertNotEquals(u.id, guest.id);
    }

    @Test
    public void guestRegistersSharesOrLogsIn() {
        signedIn(true);
        MainActivity main = main();
        // A guest has no logout item and is offered register, share and login instead.
        assertEquals(View.GONE, main.findViewById(R.id.drawerLogout).getVisibility());
        main.findViewById(R.id.drawerRegister).performClick();
        RegisterActivity reg = next(main, RegisterActivity.class);
        reg.findViewById(R.id.tos).performClick();
        ActivityTerms terms = next(reg, ActivityTerms.class);
        // The terms screen's title and body come from string resources, the body rendered from
        // HTML and compared as plain text.
        assertEquals(reg.getString(R.string.termeni_si_conditii), terms.getSupportActionBar().getTitle().toString());
        assertEquals(android.text.Html.fromHtml(reg.getString(R.string.terms)).toString(),
                ((TextView) terms.findViewById(R.id.terms)).getText().toString());

        main.findViewById(R.id.drawerShareApp).performClick();
        Intent chooser = Shadows.shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(main.getString(R.string.share_app_text), share.getStringExtra(Intent.EXTRA_TEXT));

        main.findViewById(R.id.drawerLogin).performClick();
        // Login from a guest drops the token, finishes the main screen and starts LoginActivity.
        assertNull(SerifulStelar.token);
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newTermsAreAcceptedFromTheDrawersTermsScreen() throws Exception {
        signedIn(false);
        Context app = RuntimeEnvironment.getApplication();
        // The stored latest versions are terms 3 and privacy 2 for "en", while the user has
        // accepted 2 of each, so only the terms are out of date.
        app.getSharedPreferences("prefsFile", Context.MODE_PRIVATE).edit().putString("termsandconds" + "en", "3").putString("privacypolicy" + "en", "2").commit();
        SerifulStelar.userTermsVersion = new JSONObject("{\"en\":\"2\"}");
        SerifulStelar.userPrivacyVersion = new JSONObject("{\"en\":\"2\"}");
        MainActivity main = main();
        main.findViewById(R.id.drawerPP).performClick();
        // Privacy version 2 is already accepted, so its screen hides the accept button.
        assertEquals(View.GONE, next(main, ActivityPP.class).findViewById(R.id.acceptButton).getVisibility());

        main.findViewById(R.id.drawerTC).performClick();
        ActivityPPandTC tc = next(main, ActivityPPandTC.class);
        tc.findViewById(R.id.acceptButton).performClick();
        // Accepting sets the user's terms version to the stored 3 and closes the screen.
        assertEquals("3", SerifulStelar.userTermsVersion.getString("en"));
        assertTrue(tc.isFinishing());
        // Clearing the static and rerunning the application's onCreate shows the accepted version
        // is reloaded from stored state, not kept only in memory.
        SerifulStelar.userTermsVersion = null;
        ((SerifulStelar) app).onCreate();
        assertEquals("3", SerifulStelar.userTermsVersion.getString("en"));
    }

    /** The tutorial that the app started last, from the screen or the application context. */
    private static TutorialActivity tutorial(MainActivity main) {
        Intent i;
        // Drains the intents started from the screen, then from the application context (the ||
        // consults the application only once the screen has none left), skipping non-tutorial ones
        // and building the first TutorialActivity it meets.
        while ((i = Shadows.shadowOf(main).getNextStartedActivity()) != null || (i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            if (i.getComponent() != null && i.getComponent().getClassName().equals(TutorialActivity.class.getName()))
                return Robolectric.buildActivity(TutorialActivity.class, i).setup().get();
        throw new AssertionError("no tutorial started");
    }

    /**
     * The number of pages the tutorial's pager adapter holds.
     */
    private static int slides(TutorialActivity t) {
        return ((ViewPager2) t.findViewById(R.id.pager)).getAdapter().getItemCount();
    }

    @Test
    public void cardsTutorialShowsOnceThenFromTheDrawer() {
        signedIn(false);
        MainActivity main = main();
        // The first MainActivity starts the cards tutorial by itself and marks it shown in memory
        // and in preferences, so a second one does not.
        waitUntil(() -> SerifulStelar.cardsTutorialShown, 5000);
        assertEquals(4, slides(tutorial(main)));
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("prefsFile", Context.MODE_PRIVATE).getBoolean("cardsTutorialShown", false));

        MainActivity again = main();
        again.findViewById(R.id.drawerTutorial).performClick();
        TutorialActivity t = tutorial(again);
        // From the drawer the tutorial opens with 8 pages instead of the cards tutorial's 4.
        assertEquals(8, slides(t));
        t.findViewById(R.id.closeButton).performClick();
        assertTrue(t.isFinishing());
    }

    /** Opens a picker from the localisation screen, taps a row and applies it. */
    private static void pick(ActivityLocalisation a, int container, int row) {
        a.findViewById(container).performClick();
        // The picker must be on screen before a row can be tapped, and the apply click must be
        // handled before the caller reads the buttons.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        ((ListView) a.findViewById(R.id.list)).performItemClick(null, row, 0);
        a.findViewById(R.id.apply).performClick();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void languageChangeRebuildsTheUrlsAndRestartsMain() throws Exception {
        signedIn(false);
        MainActivity main = main();
        main.findViewById(R.id.drawerLocalisation).performClick();
        ActivityLocalisation a = next(main, ActivityLocalisation.class);
        assertEquals("English", ((TextView) a.findViewById(R.id.languageButton)).getText().toString());
        // Row 4 of the language picker is Romanian.
        pick(a, R.id.languageContainer, 4);
        assertEquals("Română", ((TextView) a.findViewById(R.id.languageButton)).getText().toString());
        pick(a, R.id.countryContainer, 0);
        assertEquals("", ((TextView) a.findViewById(R.id.countries)).getText().toString());

        a.findViewById(R.id.setLocales).performClick();
        assertEquals("ro", SerifulStelar.lang);
        assertEquals("1", SerifulStelar.countryId);
        assertEquals("ro", RuntimeEnvironment.getApplication().getSharedPreferences("prefsFile", Context.MODE_PRIVATE).getString("lang", ""));
        // Applying rebuilds the login URL with the new language and country, queues the unique
        // "bannerRequestStart" work, and restarts MainActivity.
        assertTrue(ro.daldalio.virtualcard.utils.Constants.LOGIN_WEBSERVICE.contains("&lang=ro&country=1"));
        assertFalse(androidx.work.WorkManager.getInstance(a).getWorkInfosForUniqueWork("bannerRequestStart").get().isEmpty());
        Intent restart = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Masking with FLAG_ACTIVITY_CLEAR_TASK checks that this flag is set whatever other flags
        // the intent carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    @Test
    public void guestIsInvitedToRegisterAndAskedForARatingAfterTheirDelays() {
        signedIn(true);
        android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("prefsFile", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // Four days is 4 × 24 × 3600 × 1000 = 345,600,000 ms before now, so the rating prompt's
        // delay has passed; the long literal keeps the product in long arithmetic.
        prefs.edit().putLong("ratingRequestTime", now - 4 * 24 * 3600 * 1000L).commit();
        SerifulStelar.inviteToRegister = true;
        MainActivity main = main();
        // The invitation is found as the shown dialog holding a bt2 button; if several match, the
        // last one wins.
        android.app.Dialog invite = null;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d.findViewById(R.id.bt2) != null)
                invite = d;
        invite.findViewById(R.id.bt2).performClick();
        next(main, RegisterActivity.class);
        // Accepting opens RegisterActivity and stamps the invitation time in preferences with a
        // time at or after the test's start.
        assertTrue(prefs.getLong("rregisterReq12", 0) >= now);

        android.app.AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        rating.findViewById(R.id.maiTarziu).performClick();
        assertFalse(rating.isShowing());
        // "Later" dismisses the rating dialog and restamps ratingRequestTime, restarting its
        // delay.
        assertTrue(prefs.getLong("ratingRequestTime", 0) >= now);

        // Within the delays neither shows again.
        SerifulStelar.inviteToRegister = true;
        // With both times just stamped, a new MainActivity must show neither prompt even though
        // the invitation flag is set again.
        int shown = promptsShown();
        main();
        assertEquals(shown, promptsShown());
    }

    @Test
    public void aSwipedAnsweredFeedbackIsDeletedOnTheServer() throws Exception {
        Store.User u = signedIn(false);
        com.google.gson.JsonObject f = new com.google.gson.JsonObject();
        // Offsetting the ids by the user id keeps the two answered feedback items distinct from
        // other users'; deepCopy makes the second one a separate object.
        f.addProperty("id", 900000 + u.id);
        f.add("supplier_id", com.google.gson.JsonNull.INSTANCE);
        f.addProperty("message", "Hello");
        f.addProperty("reply_content", "Hi");
        u.feedback.add(f);
        com.google.gson.JsonObject f2 = f.deepCopy();
        f2.addProperty("id", 910000 + u.id);
        u.feedback.add(f2);
        MainActivity main = main();
        main.findViewById(R.id.drawerFeedback).performClick();
        org.robolectric.android.controller.ActivityController<ActivityFeedback> c =
                Robolectric.buildActivity(ActivityFeedback.class, Shadows.shadowOf(main).getNextStartedActivity()).setup();
        c.get().findViewById(R.id.history).performClick();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView list = c.get().findViewById(R.id.listView);
        // History loads from the server, so the test waits until both items are listed.
        waitUntil(() -> list.getAdapter().getCount() == 2, 5000);
        // The swipe listener's private callback is called directly with positions 0 and 1,
        // standing in for two swipe gestures.
        SwipeDismissListViewTouchListener swipe = (SwipeDismissListViewTouchListener) Shadows.shadowOf(list).getOnTouchListener();
        java.lang.reflect.Field cb = SwipeDismissListViewTouchListener.class.getDeclaredField("callback");
        cb.setAccessible(true);
        ((SwipeDismissListViewTouchListener.OnDismissCallback) cb.get(swipe)).onDismiss(list, new int[]{0});
        ((SwipeDismissListViewTouchListener.OnDismissCallback) cb.get(swipe)).onDismiss(list, new int[]{1});
        // A second of looper time lets the collapse run; the reused row view must then have a
        // nonzero height.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // The first row collapsed and left; its view, reused for the other row, has its height back.
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(list.getChildAt(0).getLayoutParams().height != 0);
        c.pause().stop().destroy();
        // Both items are deleted on the server once the screen is torn down.
        waitUntil(() -> u.feedback.isEmpty(), 5000);
    }

    /** The invitation and rating dialogs shown so far (other dialogs may come from background replies). */
    private static int promptsShown() {
        // Counts shown dialogs that hold the invitation's bt2 or the rating's maiTarziu button, so
        // other dialogs do not change the result.
        int n = 0;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d.findViewById(R.id.bt2) != null || d.findViewById(R.id.maiTarziu) != null)
                n++;
        return n;
    }
}
