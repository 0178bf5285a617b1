/*
 * Checks the drawer's send-to-watch item against the Huawei wear engine classes, whose static
 * state the tests set and read: bonded devices, user grants, sent messages and watch replies.
 * Before each test a returning user with one card is written to the prefs file, SerifulStelar's
 * statics and the local card table. With a watch that has the app, the item starts a handshake:
 * the phone sends deviceInfo, the watch answers with its screen, and the phone then sends the card
 * count and the files. Without a watch the item is hidden, and a watch lacking the app gets a
 * dialog and no messages.
 */
package ro.daldalio.virtualcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.huawei.wearengine.auth.AuthClient;
import com.huawei.wearengine.device.Device;
import com.huawei.wearengine.device.DeviceClient;
import com.huawei.wearengine.p2p.Message;
import com.huawei.wearengine.p2p.P2pClient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ro.daldalio.virtualcard.database.UserCardsTable;

/** The drawer sends the user's cards to a connected watch. */
public class HuaweiWatchTest extends AppTestBase {

    /**
     * The package marked as installed on the fake watch; the second test leaves it out to get the
     * app-not-found case.
     */
    private static final String WATCH_APP = "ro.daldalio.virtualcard.lite";
    private Application app;

    /** A returning user with one card; the watch and its app are set by each test. */
    @Before
    public void returningUserWithCard() {
        app = RuntimeEnvironment.getApplication();
        stubserver.Store.User user = server.store.addUser("Watch user", "watch" + System.nanoTime() + "@example.ro", "secret1", false, 0);
        String token = server.store.issueToken(user);
        int userId = user.id;
        // commit writes synchronously, so the session is stored before MainActivity is built.
        app.getSharedPreferences("prefsFile", Context.MODE_PRIVATE).edit().putString("token", token).putInt("userId", userId)
                .putString("name", "Watch user").putInt("guest", 0).putString("lang", "ro").commit();
        SerifulStelar.token = token;
        SerifulStelar.userId = userId;
        SerifulStelar.guest = 0;
        SerifulStelar.lang = "ro";
        UserCardsTable cards = new UserCardsTable(app);
        cards.open();
        // Exactly one card for this user, which is why the count message below says 1.
        cards.insert(0, 7, userId, "Gym", "0", "ABC12345", "CODE_128", 0, 11, "", 1, 0, 0, 0, -1, 1, 2, 2, 2, 2, 2, 2, "");
        cards.close();
        AuthClient.setUserGrants(true);
        // sentMessages is static and outlives a test, so it is emptied to keep the counts per
        // test.
        P2pClient.sentMessages.clear();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void drawerSendsTheCardsToTheConnectedWatch() {
        Device watch = new Device("watch", 0, true);
        watch.installApp(WATCH_APP, true);
        DeviceClient.setBondedDevices(watch);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View item = main.findViewById(R.id.drawerSyncWearable);
        assertEquals(View.VISIBLE, item.getVisibility());
        item.performClick();
        assertEquals("deviceInfo", type(P2pClient.sentMessages.get(0)));

        P2pClient.replyFromWatch(new Message.Builder().setPayload(
                "{\"type\":\"device\",\"width\":454,\"height\":454,\"density\":2,\"shape\":\"circle\",\"version\":2}".getBytes()).build());
        shadowOf(Looper.getMainLooper()).idle();
        List<String> data = new ArrayList<>();
        int files = 0;
        // File messages are counted, and the others are kept as text so their order can be
        // compared.
        for (Message m : P2pClient.sentMessages) {
            if (m.getType() == Message.MESSAGE_TYPE_FILE)
                files++;
            else
                data.add(new String(m.getData()));
        }
        assertEquals("[{\"type\":\"deviceInfo\"}, {\"type\":\"cards_number\",\"number\":1}]", data.toString());
        // The card's barcode picture, its description and the closing file.
        assertEquals(3, files);
        // The "ends" message goes 30 s after the last file, and the loader closes with it.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
        assertFalse(main.pd.isShowing());
    }

    @Test
    public void drawerItemNeedsAWatchAndAWatchWithoutTheAppIsReported() {
        DeviceClient.setBondedDevices();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, main.findViewById(R.id.drawerSyncWearable).getVisibility());

        DeviceClient.setBondedDevices(new Device("watch", 0, true));
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        again.findViewById(R.id.drawerSyncWearable).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) again.getSupportFragmentManager().findFragmentByTag("HuaweiDialog");
        assertNotNull(dialog);
        assertEquals(again.getString(R.string.huawei_application_not_found_on_wearable), dialog.getArguments().getString("message"));
        // Nothing is sent when the watch lacks the app.
        assertEquals(0, P2pClient.sentMessages.size());
    }

    /**
     * Reads the type field of a data message; a payload that isn't JSON fails the test.
     */
    private static String type(Message m) {
        try {
            return new org.json.JSONObject(new String(m.getData())).getString("type");
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }
}
