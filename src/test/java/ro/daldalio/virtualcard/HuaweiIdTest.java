/*
 * Checks sign-up and login with a Huawei ID on the register and login screens. Static setters on
 * HuaweiIdAuthManager choose beforehand what the sign-in yields, either an id token or an error
 * code. signInWithHuawei then clicks the button and answers the started activity with RESULT_OK
 * and an empty intent, so the outcome comes only from those preset values.
 */
package ro.daldalio.virtualcard;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hms.support.hwid.HuaweiIdAuthManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ro.daldalio.virtualcard.offline.LoginActivity;
import ro.daldalio.virtualcard.offline.RegisterActivity;
import stubserver.Store;

import static org.junit.Assert.*;

public class HuaweiIdTest extends SignedInTestBase {

    /** Taps the Huawei button and hands back what the Huawei ID screen gives. */
    private static void signInWithHuawei(Activity a) {
        a.findViewById(R.id.huaweiSignButton).performClick();
        ShadowActivity.IntentForResult started = Shadows.shadowOf(a).getNextStartedActivityForResult();
        Shadows.shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void huaweiSignUpMakesAndSignsInTheAccount() {
        loggedOut();
        String idToken = "hw-id-token-" + System.nanoTime();
        // Set before the screen is built, so the answer handed back carries this token.
        HuaweiIdAuthManager.setSignInResult(idToken);
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        signInWithHuawei(a);
        waitUntil(() -> SerifulStelar.userId > 0, 5000);
        Store.User u = server.store.userByToken(SerifulStelar.token);
        assertEquals(idToken, u.huaweiId);
        // A Huawei sign-up makes a full account, not a guest one.
        assertEquals(0, SerifulStelar.guest);
    }

    @Test
    public void huaweiLoginFailureIsReported() {
        loggedOut();
        HuaweiIdAuthManager.setSignInFailure(2012);
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signInWithHuawei(a);
        // The error code set above, 2012, shows up in the toast, and no session token is kept.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("signIn failed: 2012"));
        assertNull(SerifulStelar.token);
    }
}
