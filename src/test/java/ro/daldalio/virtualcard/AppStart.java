// The host's part of a device for the ./start command: launches the app as Android does under Robolectric (not a test; not in the default test run).
package ro.daldalio.virtualcard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import java.time.Duration;
import java.util.Comparator;
import java.util.stream.Stream;

import ro.daldalio.virtualcard.offline.GDPRActivity;
import ro.daldalio.virtualcard.offline.LoginActivity;

/**
 * One launch of the app, as one process on a device: restores the app's data folder
 * (property app.data, default target/app-data), creates SerifulStelar, starts LoginActivity with
 * the launcher intent, builds each activity the app starts, and runs the looper until the app
 * settles. On a fresh install it agrees on both consent screens by ticking their boxes. Then it
 * prints the screen and saves the data folder. Exit code 3: the app called System.exit to restart.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppStart {
    /**
     * Package name, used for the data folder in Robolectric's temp directory and as the authority
     * prefix of the providers set up in launch.
     */
    static final String PKG = "ro.daldalio.virtualcard";
    /**
     * Exit code of main when launch saw the app call System.exit.
     */
    static final int RESTART = 3;

    /** The same launch where Robolectric's native graphics can draw the screen. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Drawn extends AppStart {}

    /**
     * Picks the drawable or the plain variant, runs it with JUnitCore, and maps the result to the
     * exit code. That code is 1 on any failure, RESTART when the app tried to exit, and 0
     * otherwise.
     */
    public static void main(String[] args) {
        // Native graphics counts as usable only if the classpath holds a native folder for this OS
        // and CPU. Any OS not named linux is taken as mac and any other arch as aarch64; for
        // example, Linux on amd64 looks up native/linux/x86_64.
        boolean canDraw = AppStart.class.getClassLoader().getResource("native/"
                + (System.getProperty("os.name").toLowerCase().contains("linux") ? "linux" : "mac") + "/"
                + (System.getProperty("os.arch").matches("amd64|x86_64") ? "x86_64" : "aarch64")) != null;
        // Stored as a system property so that print, running inside the JUnit run, knows whether a
        // screenshot can be drawn.
        System.setProperty("appstart.canDraw", String.valueOf(canDraw));
        // The security manager allows every permission but refuses System.exit until appstart.done
        // is set. An exit by the app therefore surfaces as a SecurityException that launch
        // catches. main sets the flag right before its own exit so that call goes through.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkPermission(Permission perm, Object context) {}
            @Override public void checkExit(int status) {
                if (System.getProperty("appstart.done") == null)
                    throw new SecurityException("System.exit(" + status + ")");
            }
        });
        // Drawn inherits launch unchanged and only switches on native graphics mode.
        Result r = new JUnitCore().run(canDraw ? Drawn.class : AppStart.class);
        // JUnitCore.run adds no listener here, so the failures are printed in full by hand.
        for (Failure f : r.getFailures())
            f.getException().printStackTrace();
        System.setProperty("appstart.done", "1");
        // A failure wins over a restart, and a restart is known only through the property that
        // launch sets.
        System.exit(!r.wasSuccessful() ? 1 : System.getProperty("appstart.restart") != null ? RESTART : 0);
    }

    /**
     * Controller of the foreground activity. start replaces it, and settle, agree and print read
     * it.
     */
    private ActivityController<? extends Activity> top;

    @Test
    public void launch() throws Exception {
        // saved is the folder kept between runs, and data is this run's app data directory. data
        // is filled from saved before the application is created, so the app finds its earlier
        // prefs and databases.
        Path saved = Paths.get(System.getProperty("app.data", "target/app-data"));
        Path data = RuntimeEnvironment.getTempDirectory().createIfNotExists(PKG + "-dataDir");
        copy(saved, data);
        // Creates the application here, after the data is in place; the lazy-load annotation keeps
        // it from being created earlier.
        RuntimeEnvironment.getApplication();
        // Robolectric does not create the manifest's content providers, so these three are set up
        // by hand, as a real process start would create them.
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, PKG + ".androidx-startup");
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class, PKG + ".FacebookInitProvider");
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class, PKG + ".firebaseinitprovider");
        try {
            // Launches the launcher activity with the main and launcher intent a home screen
            // sends.
            top = Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER).setClassName(PKG, LoginActivity.class.getName())).setup();
            settle();
        } catch (SecurityException exit) {
            System.out.println("The app called " + exit.getMessage() + " to restart: it launches again from its saved state.");
            System.setProperty("appstart.restart", "1");
            save(data, saved);
            return;
        }
        print();
        save(data, saved);
    }

    /** Runs the looper and builds started activities until nothing happens for 3 s (at most 3 min). */
    private void settle() throws InterruptedException {
        // end caps the whole loop at 180 s, and quietSince is reset whenever something happens.
        // Example: if an activity starts at 10 s and nothing follows, the loop returns at about 13
        // s, once the looper is idle.
        long end = System.currentTimeMillis() + 180_000, quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            // Each pass runs the main looper through 100 ms of its clock, then sleeps 20 ms so
            // background threads can post to it.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Starts are read from the application's shadow, so starts from any activity are
            // caught. Intents with no component are passed over.
            Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                start(next);
                quietSince = System.currentTimeMillis();
            } else if (top.get() instanceof GDPRActivity && agree((GDPRActivity) top.get())) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 3000
                    && Shadows.shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            Thread.sleep(20);
        }
        System.out.println("(the app did not settle within 3 minutes)");
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        // Follows the lifecycle order of a forward navigation. The old activity is paused, the new
        // one is created and resumed, the old one is stopped, and it is destroyed only if it is
        // finishing.
        ActivityController<? extends Activity> previous = top;
        try {
            // The class is loaded by the name in the intent's component, and an unknown class
            // aborts the launch.
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            previous.pause();
            top = Robolectric.buildActivity(c, intent).setup();
            previous.stop();
            if (previous.get().isFinishing())
                previous.destroy();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The default path on a consent screen: tick both boxes, as a person would, and go on. */
    private static boolean agree(GDPRActivity a) {
        // If any of the three views is absent, or both boxes are already ticked, nothing is done
        // and settle gets false.
        CheckBox c1 = a.findViewById(R.id.check1), c2 = a.findViewById(R.id.check2);
        View next = a.findViewById(R.id.next);
        if (c1 == null || c2 == null || next == null || (c1.isChecked() && c2.isChecked()))
            return false;
        // Ticking both boxes and clicking next follows the consent path. The click's effects show
        // up in later looper passes.
        c1.setChecked(true);
        c2.setChecked(true);
        next.performClick();
        return true;
    }

    private void print() {
        // Prints the top activity, its visible fragments as an indented tree and its shown texts,
        // then tries a screenshot.
        Activity a = top.get();
        System.out.println("Activity: " + a.getClass().getName());
        if (a instanceof FragmentActivity)
            for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments())
                fragments(f, "  ");
        System.out.println("Visible texts:");
        texts(a.getWindow().getDecorView());
        // The path is relative to the working directory.
        File png = new File("target/app-screen.png");
        if (!Boolean.getBoolean("appstart.canDraw")) {
            System.out.println("Screenshot: Robolectric's native graphics has no library for this machine ("
                    + System.getProperty("os.name") + " " + System.getProperty("os.arch") + "), so the screen can't be drawn.");
            return;
        }
        View root = a.getWindow().getDecorView();
        try (OutputStream out = new FileOutputStream(png)) {
            // createBitmap rejects a zero width or height, which a view that was never laid out
            // reports, so each is raised to at least 1.
            Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(b));
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
            System.out.println("Screenshot: " + png.getAbsolutePath() + " (" + b.getWidth() + "x" + b.getHeight() + ")");
        } catch (Throwable e) {
            System.out.println("Screenshot: can't be taken on this machine (" + e + ")");
        }
    }

    private static void fragments(Fragment f, String indent) {
        // A hidden fragment is skipped together with its children.
        if (!f.isVisible())
            return;
        System.out.println(indent + "Fragment: " + f.getClass().getName());
        for (Fragment child : f.getChildFragmentManager().getFragments())
            fragments(child, indent + "  ");
    }

    private static void texts(View v) {
        // isShown also checks every ancestor, so a hidden subtree is left out as a whole.
        if (!v.isShown())
            return;
        // Blank texts are left out, and line breaks become spaces so each text prints on one line.
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0)
            System.out.println("  " + ((TextView) v).getText().toString().trim().replace('\n', ' '));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i));
    }

    /** The app's data (shared_prefs, databases, files) from one folder into another. */
    private static void copy(Path from, Path to) throws IOException {
        // A missing source, as on a first run, leaves the target as it is.
        if (!Files.isDirectory(from))
            return;
        try (Stream<Path> all = Files.walk(from)) {
            // Files.walk yields each folder before its contents, so each directory exists before
            // files are copied into it.
            for (Path p : (Iterable<Path>) all::iterator) {
                // Resolving the relative path as a string lets a path from one file system be
                // placed under a folder of another.
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(t);
                else
                    Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void save(Path data, Path saved) throws IOException {
        // The old saved folder is deleted first. Reverse order puts children before their parents,
        // so each directory is already empty when its turn comes. Then this run's data is copied
        // in.
        if (Files.isDirectory(saved))
            try (Stream<Path> all = Files.walk(saved)) {
                all.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        copy(data, saved);
    }
}
