package ro.daldalio.virtualcard;

import android.app.Activity;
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
            System.setProperty("virtualcard.base_url", server.baseUrl());
        }
        // A new process starts with no local broadcast receivers: the library's singleton would
        // otherwise keep the previous test's application and receivers.
        java.lang.reflect.Field lbm = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
        // The application was created before this runs: build its URLs again with the server's.
        Constants.setWSConstants();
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
}
