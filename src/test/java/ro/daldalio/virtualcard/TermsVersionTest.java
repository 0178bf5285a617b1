/*
 * Checks that a raised terms version in the stub server's legal seed file reaches the app's prefs
 * through the login sync, and that the following start shows the terms dialog. A class-level setup
 * starts a fresh WsServer on a temporary copy of the seed files, so the test can rewrite
 * seed-legal.json without touching stubs/. startApp drives LoginActivity until it finishes and
 * moves on to MainActivity. The test calls it twice: once for the sync and once to see the dialog.
 */
package ro.daldalio.virtualcard;

import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import ro.daldalio.virtualcard.offline.LoginActivity;
import stubserver.WsServer;

/** A terms version raised in the server's legal data reaches the app through the sync. */
public class TermsVersionTest extends AppTestBase {

    /** The server runs on its own copy of the seed files, which its operator may edit. */
    @BeforeClass
    public static void serverOnACopyOfItsData() throws IOException {
        Path dir = Files.createTempDirectory("seed");
        try (DirectoryStream<Path> seeds = Files.newDirectoryStream(Paths.get("stubs"), "seed*.json")) {
            for (Path p : seeds)
                Files.copy(p, dir.resolve(p.getFileName()));
        }
        // Port 0 lets the system pick a free port. The server's base URL is then published as the
        // virtualcard.base_url system property.
        server = WsServer.start(0, dir.resolve("seed.json"));
        System.setProperty("virtualcard.base_url", server.baseUrl());
    }

    private static MainActivity startApp() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Login may take up to 20000 ms to finish. next() then takes the MainActivity it started.
        waitUntil(login::isFinishing, 20000);
        return next(login, MainActivity.class);
    }

    @Test
    public void raisedTermsVersionAsksForReacceptanceAtNextStart() throws Exception {
        SerifulStelar app = (SerifulStelar) RuntimeEnvironment.getApplication();
        signedInAs(server.store.addUser("Terms", "terms@example.test", "pw123456", false, 0));
        // The user has the server's texts (terms 2, privacy 3) and accepted them.
        SharedPreferences prefs = app.getSharedPreferences("prefsFile", Context.MODE_PRIVATE);
        // Pref keys take the language suffix "en". The accepted versions are stored as JSON
        // objects mapping a language to a version.
        prefs.edit().putString("termsandconds" + "en", "2").putString("privacypolicy" + "en", "3")
                .putString("user_accepted_terms_version", "{\"en\":\"2\"}")
                .putString("user_accepted_privacy_version", "{\"en\":\"3\"}").commit();
        // onCreate is rerun so the application reads these prefs as it would at a process start.
        app.onCreate();

        // The operator raises the terms to version 3.
        Path legal = server.store.seedFile.resolveSibling("seed-legal.json");
        String text = new String(Files.readAllBytes(legal), StandardCharsets.UTF_8);
        // This is a plain text replace. Only the exact spacing "version": "2" becomes "3", so a
        // seed written with other spacing stays unchanged and the wait below times out.
        Files.write(legal, text.replace("\"version\": \"2\"", "\"version\": \"3\"").getBytes(StandardCharsets.UTF_8));

        startApp();
        // The first start's sync must store terms version "3" for en.
        waitUntil(() -> "3".equals(prefs.getString("termsandconds" + "en", null)), 20000);
        // Only the second start, with accepted 2 against stored 3, is expected to show
        // TermsDialog.
        assertNotNull(startApp().getSupportFragmentManager().findFragmentByTag("TermsDialog"));
    }
}
