package ro.daldalio.virtualcard;

import android.database.Cursor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

import ro.daldalio.virtualcard.database.DBHelper;
import ro.daldalio.virtualcard.sync.SyncAdapterCards;
import stubserver.Store;

/** Card tests: a user signed in as the app keeps one, and the app's own card sync. */
public abstract class CardsTestBase extends AppTestBase {

    private static int users;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** Starts a screen that the test closes at its end, so no earlier test's screen still gets broadcasts. */
    protected <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        screens.add(c);
        return c.get();
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> c : screens)
            c.pause().stop().destroy();
    }

    /** Signs a new user in (prefs, statics and vc_user row as the app writes them), with these cards on the server, then syncs. */
    static Store.User signedInAndSynced(JsonObject... cards) {
        Store.User u = server.store.addUser("Ana", "i4-" + (++users) + "-" + System.nanoTime() + "@x.example", "secret", false, 0);
        for (JsonObject c : cards) {
            int id = server.store.newCardId();
            c.addProperty("id", id);
            u.cards.put(id, c);
        }
        String token = server.store.issueToken(u);
        RuntimeEnvironment.getApplication().getSharedPreferences("prefsFile", Context.MODE_PRIVATE).edit().putString("token", token)
                .putInt("userId", u.id).putString("name", u.name).putString("countryId", "1").putString("lang", "ro")
                .putBoolean("tutorialShown", true).putBoolean("cardsTutorialShown", true).commit();
        SerifulStelar.token = token;
        SerifulStelar.userId = u.id;
        SerifulStelar.name = u.name;
        SerifulStelar.countryId = "1";
        SerifulStelar.tutorialShown = SerifulStelar.cardsTutorialShown = true;
        SerifulStelar.userCards.clear();
        userRow(u, token);
        sync();
        return u;
    }

    /** The link as Android delivers it: resolved to LoginActivity, which hands it to MainActivity. */
    protected Activity link(String url) {
        RuntimeEnvironment.getApplication().getSharedPreferences("prefsFile", Context.MODE_PRIVATE).edit()
                .putBoolean("f_time_1", false).putBoolean("f_time_2", false).commit(); // past the first run
        SerifulStelar.lang = "ro";
        Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
        org.junit.Assert.assertEquals(ro.daldalio.virtualcard.offline.LoginActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        return AppTestBase.next(start(ro.daldalio.virtualcard.offline.LoginActivity.class, view), MainActivity.class);
    }

    /** The link in the text that the screen's share button handed to the chooser. */
    static String sharedLink(Activity from) {
        Intent chooser = org.robolectric.Shadows.shadowOf(from).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        return text.substring(text.indexOf("https://"));
    }

    /** What the app's sync adapter runs. */
    static void sync() {
        waitUntil(() -> !SyncStoplight.isSyncying(), 10000); // a sync the app started itself is let finish
        new SyncAdapterCards(RuntimeEnvironment.getApplication(), false).onPerformSync(null, null, null, null, null);
    }

    /** A card as the server keeps it after the app sent it. */
    static JsonObject card(int catalogueId, int supplier, String name, String code, String encoding) {
        JsonObject c = new JsonObject();
        c.addProperty("card_id", catalogueId);
        c.addProperty("supplier", String.valueOf(supplier));
        c.addProperty("name", name);
        c.addProperty("code", code);
        c.addProperty("encoding", encoding);
        c.addProperty("has_barcode", true);
        c.addProperty("points", 0);
        c.addProperty("instant", -1);
        c.addProperty("terms_accepted", -1);
        c.addProperty("image_notes", "");
        c.addProperty("last_update_timestamp", "1700000000");
        return c;
    }

    /** The first value a query of the app's SQLite gives (null when no row). */
    static String column(String sql, String... args) {
        try (Cursor c = new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
