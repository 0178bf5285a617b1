/*
 * Exercises a user who is already signed in: the token re-login and sync that fill the local card
 * and catalogue tables, upload of card view counts, push-token registration and notification
 * consent, the terms and privacy workers with their fallback, and the home screen's card list and
 * drawer. Every test first calls signedIn to seed both the stub server and the app's saved
 * session. Most then launch LoginActivity as the launcher would and follow it to MainActivity.
 * Assertions read the SQLite tables through query, the prefs file, static fields on SerifulStelar
 * and Robolectric shadows of system services.
 */
package ro.daldalio.virtualcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import ro.daldalio.virtualcard.adapters.CardsRecyclerAdapter;
import ro.daldalio.virtualcard.database.DBHelper;
import ro.daldalio.virtualcard.database.UserTable;
import ro.daldalio.virtualcard.fragments.NavigationDrawerFragment;
import ro.daldalio.virtualcard.offline.LoginActivity;
import ro.daldalio.virtualcard.sync.TermsAndCondWorker;
import ro.daldalio.virtualcard.utils.Constants;
import ro.daldalio.virtualcard.utils.Utils;
import ro.daldalio.virtualcard.utils.WebServiceActivity;
import stubserver.Store;

/** Post-login sync, card views upload, the returning user's start, terms texts, the home screen. */
public class ReturningUserTest extends AppTestBase {

    /**
     * Robolectric's application instance, shared by every helper so that prefs, database and
     * system services all belong to the same process.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** A server user with one card, and the session the app's login saves for it (prefs, statics, vc_user row). */
    private Store.User signedIn(String email, String appName, boolean ch1, boolean ch2) {
        // The server keeps the password's hash, and the same hash is copied into the local vc_user
        // row below.
        Store.User u = server.store.addUser("Returning", email, "pw123456", false, 0);
        JsonObject card = new JsonObject();
        // The card's own id comes from the store's counter, while card_id 101 is the catalogue id
        // that the sync test later looks up in vc_supplier_cards.
        int id = server.store.newCardId();
        card.addProperty("id", id);
        card.addProperty("card_id", 101);
        card.addProperty("name", "Green Basket Club");
        card.addProperty("supplier", "1");
        card.addProperty("code", "96385074");
        card.addProperty("encoding", "ean");
        card.addProperty("last_update_timestamp", "1700000000");
        card.addProperty("has_barcode", true);
        card.addProperty("points", 7);
        card.addProperty("instant", 1);
        card.addProperty("image_notes", "");
        u.cards.put(id, card);
        // The statics are set before saveState so the persisted prefs match them; the token is
        // issued by the stub store, so the app's requests authenticate as this user.
        SerifulStelar.token = server.store.issueToken(u);
        SerifulStelar.userId = u.id;
        SerifulStelar.name = appName;
        SerifulStelar.lang = "en";
        SerifulStelar.countryId = "1";
        ((SerifulStelar) app).saveState();
        // Both f_time flags are set false, and ch_h_1 and ch_h_2 carry the consent choices that
        // the tests vary through the ch1 and ch2 arguments.
        prefs().edit().putBoolean("f_time_1", false).putBoolean("f_time_2", false)
                .putBoolean("ch_h_1", ch1).putBoolean("ch_h_2", ch2).commit();
        UserTable ut = new UserTable(app);
        ut.open();
        ut.insert(u.id, "Returning", email, u.passwordMd5, SerifulStelar.token, 0);
        ut.close();
        // Recomputes the web-service URL constants now that the language and country statics have
        // changed.
        Constants.setWSConstants();
        // The device is online (WorkManager holds the terms workers until it is).
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        return u;
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("prefsFile", Context.MODE_PRIVATE);
    }

    /**
     * Returns the first column of the first row as a string, or null when no row comes back, so
     * counts arrive as strings such as "3".
     */
    private String query(String sql) {
        SQLiteDatabase db = new DBHelper(app).getReadableDatabase();
        try (Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** LoginActivity as the launcher starts it, and the MainActivity it goes on to. */
    private MainActivity startApp() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The launcher screen finishes once it has routed the user, and next then expects the
        // activity it started to be MainActivity.
        waitUntil(login::isFinishing, 20000);
        return next(login, MainActivity.class);
    }

    @Test
    public void postLoginSyncStoresCardsAndCatalogueThenOpensMain() {
        // The session has no name yet, so LoginActivity logs in again with the token and syncs.
        Store.User u = signedIn("i3b.sync@example.test", "", true, false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitUntil(login::isFinishing, 20000);
        // The server card's name and code are stored in the user's row, with the code landing in
        // the barcode column.
        assertEquals("Green Basket Club", query("select name from vc_user_cards where user_id=" + u.id));
        assertEquals("96385074", query("select barcode from vc_user_cards where user_id=" + u.id));
        // These counts match the stub catalogue: three suppliers, three categories, two cities and
        // four locations.
        assertEquals("3", query("select count(*) from vc_suppliers"));
        assertEquals("Green Basket Club", query("select c_name from vc_supplier_cards where c_id=101"));
        assertEquals("3", query("select count(*) from vc_supplier_categories"));
        assertEquals("2", query("select count(*) from vc_cities"));
        assertEquals("4", query("select count(*) from vc_locations"));
        // After the sync it starts LoginActivity again, and that second instance is the one that
        // opens MainActivity.
        LoginActivity again = next(login, LoginActivity.class);
        waitUntil(again::isFinishing, 20000);
        next(again, MainActivity.class);
    }

    @Test
    public void cardViewsUploadAtStartAndResetAfterServerAccepts() {
        Store.User u = signedIn("i3b.views@example.test", "Returning", true, false);
        // Fills vc_user_cards from the server first, so the update below has a row to change.
        WebServiceActivity.updateUserCards(app);
        // Records three views locally; startup should send them and zero the local counter.
        new DBHelper(app).getWritableDatabase().execSQL("update vc_user_cards set views=3 where user_id=?", new Object[]{u.id});
        startApp();
        JsonObject card = u.cards.values().iterator().next();
        waitUntil(() -> "0".equals(query("select views from vc_user_cards where user_id=" + u.id)), 20000);
        // The server's copy holds the 3 that was sent, while the local row was reset to 0.
        assertEquals(3, card.get("views").getAsInt());
    }

    @Test
    public void returningUserGoesToMainRegistersPushTokenAndAppliesConsent() {
        // With ch_h_1 off, push is marked disabled and no alarm is set; with ch_h_2 on, beacon
        // notifications are accepted and the back-off stays 0.
        Store.User u = signedIn("i3b.push@example.test", "Returning", false, true);
        startApp();
        // Waits first for the stub server to receive a push token, then for the local vc_user row
        // to hold the same value.
        waitUntil(() -> u.pushToken != null, 20000);
        waitUntil(() -> u.pushToken.equals(query("select push_notifications_code from vc_user where user_id=" + u.id)), 5000);
        assertEquals("1", query("select push_notifications_disabled from vc_user where user_id=" + u.id));
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNull(Shadows.shadowOf(am).getNextScheduledAlarm());
        assertTrue(SerifulStelar.sessionAcceptBeaconNotifications);
        assertEquals(0, SerifulStelar.notifyIncrementBeacon);
    }

    @Test
    public void beaconsRefusedBackOffWhileNotificationsKeepLocatorAlarm() {
        Store.User u = signedIn("i3b.consent@example.test", "Returning", true, false);
        // Reads the back-off before start so the test can show it grew once beacons are refused
        // (ch_h_2 false).
        int backOff = SerifulStelar.notifyIncrementBeacon;
        startApp();
        assertEquals("0", query("select push_notifications_disabled from vc_user where user_id=" + u.id));
        assertNotNull(Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        assertEquals(false, SerifulStelar.sessionAcceptBeaconNotifications);
        assertTrue(SerifulStelar.notifyIncrementBeacon > backOff);
        // Refusal also moves the next beacon notification time into the future.
        assertTrue(SerifulStelar.nextNotifyTimeBeacon > System.currentTimeMillis());
    }

    /** Runs a worker built with the app context as WorkManager builds it, off the main thread as WorkManager runs it. */
    private ListenableWorker.Result runWorker(Class<? extends Worker> type) throws Exception {
        // The parameters carry empty input data, no tags, zero run attempts and a single-thread
        // executor, with the remaining factories left null.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Executors.newSingleThreadExecutor(), null, null, null, null);
        Worker worker = type.getConstructor(Context.class, WorkerParameters.class).newInstance(app, params);
        // doWork runs on its own thread, and the FutureTask hands back its Result; get rethrows
        // any failure wrapped in ExecutionException.
        FutureTask<ListenableWorker.Result> run = new FutureTask<>(worker::doWork);
        new Thread(run).start();
        waitUntil(run::isDone, 20000);
        return run.get();
    }

    @Test
    public void termsWorkersStoreTextsAndMainAsksForReacceptance() throws Exception {
        Store.User u = signedIn("i3b.terms@example.test", "Returning", true, false);
        // On success the worker stores terms version "2" under termsandconds plus the language
        // code and writes text files such as termsro.txt.
        assertEquals(ListenableWorker.Result.success(), runWorker(TermsAndCondWorker.class));
        assertEquals("2", prefs().getString("termsandconds" + "en", null));
        assertTrue(Utils.loadFile(app, "termsro.txt").contains("Versiunea 2"));
        assertEquals(ListenableWorker.Result.success(), runWorker(ro.daldalio.virtualcard.sync.PrivacyPolicyWorker.class));
        assertEquals("3", prefs().getString("privacypolicy" + "en", null));
        assertTrue(Utils.loadFile(app, "privacypolicyen.txt").length() > 0);
        // Both texts are newer than the versions the user accepted (the bundled defaults).
        MainActivity main = startApp();
        // MainActivity shows the re-acceptance dialog under this tag, and its positive button
        // records the newer versions.
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("TermsPrivacyDialog");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepted versions are kept per language as JSON, both in the static and in vc_user's two
        // columns.
        waitUntil(() -> "2".equals(SerifulStelar.userTermsVersion.optString("en")), 5000);
        assertTrue(query("select accepted_version_terms from vc_user where user_id=" + u.id).contains("\"en\":\"2\""));
        assertTrue(query("select accepted_version_privacy from vc_user where user_id=" + u.id).contains("\"en\":\"3\""));
    }

    @Test
    public void termsWorkerFallsBackToBundledTextsWhenServerFails() throws Exception {
        signedIn("i3b.fallback@example.test", "Returning", true, false);
        // Points the terms URL at a path the stub server answers with an error, so the worker's
        // request fails.
        Constants.WS_APP_TERMS_AND_COND = Constants.WS_APP_TERMS_AND_COND.replace("getTerms", "getTermsGone");
        assertEquals(ListenableWorker.Result.failure(), runWorker(TermsAndCondWorker.class));
        // Even on failure, version "1" and a non-empty terms file remain, coming from the bundled
        // texts.
        assertEquals("1", prefs().getString("termsandconds" + "en", null));
        assertTrue(Utils.loadFile(app, "termsro.txt").length() > 0);
    }

    @Test
    public void mainOpensDrawerAndShowsSyncedCardsOnMyCards() {
        signedIn("i3b.home@example.test", "Returning", true, false);
        MainActivity main = startApp();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // The adapter appears once cards load, so the test waits for both the adapter and at least
        // one row.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 20000);
        assertEquals("Green Basket Club", ((CardsRecyclerAdapter) list.getAdapter()).getItem(0).getCardName());
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        NavigationDrawerFragment drawer = (NavigationDrawerFragment) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        waitUntil(drawer::isDrawerOpen, 5000);
    }
}
