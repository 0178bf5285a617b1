/*
 * Drives the login and register screens through a Facebook sign-in under Robolectric, standing in
 * for the Facebook app by answering the started-for-result intent with a hand-built AccessToken. A
 * test clicks the Facebook button first, then facebookAnswers reads the LoginClient.Request out of
 * that intent, grants every asked permission except the declined ones and feeds the token back
 * through receiveResult. Sign-in then finishes asynchronously, so each test waits on
 * SerifulStelar's static session fields before checking them against the stub server's store.
 */
package ro.daldalio.virtualcard;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;
import java.util.Collections;
import java.util.List;

import ro.daldalio.virtualcard.offline.LoginActivity;
import ro.daldalio.virtualcard.offline.RegisterActivity;
import stubserver.Store;

import static org.junit.Assert.*;

public class FacebookTest extends SignedInTestBase {

    /** Plays the Facebook app: answers the login the activity started with a token granting all asked but {@code declined}. */
    private static void facebookAnswers(Activity a, String token, List<String> declined) {
        // Picks up the intent the button click started, so this helper must run after the click.
        ShadowActivity.IntentForResult started = Shadows.shadowOf(a).getNextStartedActivityForResult();
        LoginClient.Request request = started.intent.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        // Copies the asked permissions so removing the declined ones leaves the request untouched;
        // with email and one other permission asked and email declined, only the other is granted.
        Set<String> granted = new HashSet<>(request.getPermissions());
        granted.removeAll(declined);
        AccessToken at = new AccessToken(token, FacebookSdk.getApplicationId(), "fb-user", granted, declined, null,
                AccessTokenSource.FACEBOOK_APPLICATION_NATIVE, null, null, null);
        Intent result = new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, at));
        Shadows.shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, result);
    }

    @Test
    public void facebookLoginSignsInTheLinkedAccount() {
        loggedOut();
        Store.User fbUser = server.store.addUser("Fb Ana", email(), "x", false, 0);
        // The same string is handed back as the access token, so the server can find this user by
        // it; nanoTime keeps it distinct between runs.
        fbUser.facebookId = "EAAB-login-token-" + System.nanoTime();
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        a.findViewById(R.id.fbLogin).performClick();
        facebookAnswers(a, fbUser.facebookId, Collections.emptyList());
        // Sign-in completes asynchronously, so the static user id is awaited before the token is
        // read.
        waitUntil(() -> SerifulStelar.userId == fbUser.id, 5000);
        assertSame(fbUser, server.store.userByToken(SerifulStelar.token));
        assertEquals("Fb Ana", SerifulStelar.name);
    }

    @Test
    public void facebookRegistrationNeedsTheEmailPermission() {
        loggedOut();
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        a.findViewById(R.id.checkTOS).performClick();
        String token = "EAAB-register-token-" + System.nanoTime();

        a.findViewById(R.id.fbLogin).performClick();
        // The first attempt declines email, and the screen answers with the all-permissions dialog
        // instead of registering.
        facebookAnswers(a, token, Collections.singletonList("email"));
        assertEquals(a.getString(R.string.trebuie_sa_acordati_toate_permisiunile_pentru_a_putea_valida_contul_dumneavoastra_),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString());

        a.findViewById(R.id.fbLogin).performClick();
        // The second attempt grants everything with the same token, and the new account stores
        // that token as its Facebook id.
        facebookAnswers(a, token, Collections.emptyList());
        waitUntil(() -> SerifulStelar.userId > 0, 5000);
        Store.User u = server.store.userByToken(SerifulStelar.token);
        assertEquals(token, u.facebookId);
    }
}
