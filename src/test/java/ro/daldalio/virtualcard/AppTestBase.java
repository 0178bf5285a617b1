package ro.daldalio.virtualcard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import ro.daldalio.virtualcard.utils.Constants;
import stubserver.WsServer;

/**
 * Base of the app's tests: the replacement web service on loopback, and the host's part of a
 * process start that Robolectric leaves out (the manifest's content providers).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static WsServer server;

    @Before
    public void startHost() throws Exception {
        if (server == null) {
            server = WsServer.start(0);
            for (String host : new String[]{"base_url", "walletservice_url", "loyaltywallet_url"})
                System.setProperty("virtualcard." + host, server.baseUrl());
        }
        // A new process starts with no local broadcast receivers: the library's singleton would
        // otherwise keep the previous test's application and receivers.
        java.lang.reflect.Field lbm = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
        // The application was created before this runs: build its URLs again with the server's.
        Constants.setWSConstants();
        // The app runs in its default process (WorkManager runs work in-process only there).
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        app.getApplicationInfo().processName = app.getPackageName();
        // The device's network is up and validated (what WorkManager's CONNECTED constraint asks for).
        android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // Each test is a new process: no WorkManager or startup initializer kept from an earlier one.
        for (String[] f : new String[][]{{"androidx.work.impl.WorkManagerImpl", "sDefaultInstance"},
                {"androidx.work.impl.WorkManagerImpl", "sDelegatedInstance"}, {"androidx.startup.AppInitializer", "sInstance"}}) {
            java.lang.reflect.Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, "ro.daldalio.virtualcard.androidx-startup");
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class, "ro.daldalio.virtualcard.FacebookInitProvider");
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class, "ro.daldalio.virtualcard.firebaseinitprovider");
    }

    /** Runs the main looper (and lets background threads post to it) until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in " + timeoutMs + " ms");
            }
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The activity that {@code from} started last, created and resumed as Android would. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The vc_user row the app's login writes for a session; the card pictures' sync takes the session from it. */
    protected static void userRow(stubserver.Store.User u, String token) {
        ro.daldalio.virtualcard.database.UserTable users = new ro.daldalio.virtualcard.database.UserTable(org.robolectric.RuntimeEnvironment.getApplication());
        users.open();
        users.insert(u.id, token);
        users.close();
    }

    /** The next activity of that class the screen starts (others it starts on the way are passed over). */
    protected static Intent started(Activity from, Class<?> expected) {
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            for (Intent i; (i = Shadows.shadowOf(from).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(expected.getName()))
                    found[0] = i;
            return found[0] != null;
        }, 10000);
        return found[0];
    }

    /** A returning user's session, as the app's login saves it (prefs and statics), with a new server token. */
    protected static void signedInAs(stubserver.Store.User u) {
        String token = server.store.issueToken(u);
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("prefsFile", Context.MODE_PRIVATE).edit()
                .putString("token", token).putString("name", u.name)
                .putInt("userId", u.id).putString("lang", "en").putString("countryId", "1")
                .putBoolean("f_time_1", false).putBoolean("f_time_2", false).putBoolean("tutorialShown", true).commit();
        SerifulStelar.tutorialShown = true;
        SerifulStelar.token = token;
        SerifulStelar.name = u.name;
        SerifulStelar.userId = u.id;
        SerifulStelar.lang = "en";
        SerifulStelar.countryId = "1";
        Constants.setWSConstants();
    }
}
