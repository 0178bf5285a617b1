/*
 * Signs a user in through Facebook Login and turns the returned access token into an AGConnect
 * credential passed to the caller's listener. login resolves the Facebook app id, sets it on the
 * SDK, starts a login asking for public_profile and email, and registers a callback on a new
 * CallbackManager. The outcome only reaches that callback when the host activity's
 * onActivityResult is forwarded here. For that reason one shared instance acts as both the AuthApi
 * and the ActivityLifecycle.
 */
package com.huawei.agconnect.auth.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.huawei.agconnect.AGConnectInstance;
import com.huawei.agconnect.api.AGConnectApi;
import com.huawei.agconnect.api.component.ActivityLifecycle;
import com.huawei.agconnect.auth.AGCAuthException;
import com.huawei.agconnect.auth.AGConnectAuthCredential;
import com.huawei.agconnect.auth.FacebookAuthProvider;
import com.huawei.agconnect.auth.api.AuthApi;
import com.huawei.agconnect.auth.api.AuthLoginListener;
import com.huawei.agconnect.common.api.Logger;

import java.util.Arrays;

/**
 * Facebook sign-in provider for AGConnect auth.
 */
public class FacebookAuthImpl implements ActivityLifecycle, AuthApi {
    private final static String TAG = "a";

    /**
     * Created eagerly and shared, so the API creator and the lifecycle hook refer to the same
     * object and therefore to the same callbackManager.
     */
    private final static FacebookAuthImpl sInstance = new FacebookAuthImpl();

    /**
     * Null until the first login and replaced by each later login, so forwarded activity results
     * reach only the most recent login's callback.
     */
    private CallbackManager callbackManager;

    public static FacebookAuthImpl getInstance() {
        return sInstance;
    }

    @Override
    public void login(Activity activity, AGConnectInstance instance, AuthLoginListener authLoginListener) {
        String facebookAppIdId = resolveAppId(activity, instance);
        // When no source yields an id, the SDK keeps whatever app id it already had.
        if (facebookAppIdId != null) {
            FacebookSdk.setApplicationId(facebookAppIdId);
        }

        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
        // The login result is delivered later through onActivityResult, so registering the
        // callback right after launching the login still catches it.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
            new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    handleResult(loginResult);
                }

                @Override
                public void onCancel() {
                    authLoginListener.loginCancel();
                }

                @Override
                public void onError(FacebookException e) {
                    authLoginListener.loginFailure(e);
                }

                public void handleResult(LoginResult loginResult) {
                    Logger.d(TAG, "facebook unite login silent success");
                    // Both the token object and its string must be present. Otherwise the listener
                    // gets a failure with code 105 instead of a credential built from null.
                    if ((loginResult.getAccessToken() != null) && (loginResult.getAccessToken().getToken() != null)) {
                        AGConnectAuthCredential credential = FacebookAuthProvider
                            .credentialWithToken(loginResult.getAccessToken().getToken());
                        authLoginListener.loginSuccess(credential);
                        return;
                    }
                    AGCAuthException authException =
                        new AGCAuthException("facebook login result access token null", 105);
                    authLoginListener.loginFailure(authException);
                }
            });
    }

    @Override
    public void logout() {
        LoginManager.getInstance().logOut();
    }

    @Override
    public int providerId() {
        return 2;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onCreate(Activity activity) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result that arrives before any login has run is dropped, because no manager exists
        // yet.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void attachBaseContext(Context context) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onRestart() {
    }

    /**
     * Looks in three places in order and stops at the first non-null value: a facebook_app_id
     * string resource, then a route-specific config key, then "/facebook/appId". It can return
     * null when all three are absent.
     */
    private String resolveAppId(Activity activity, AGConnectInstance instance) {
        String facebookAppIdId = null;
        if (!TextUtils.isEmpty(activity.getPackageName())) {
            int id = activity.getResources().getIdentifier("facebook_app_id", "string",
                activity.getPackageName());
            // getIdentifier returns 0 when the package defines no such string resource, so the
            // read is skipped.
            if (id != 0) {
                try {
                    facebookAppIdId = activity.getResources().getString(id);
                } catch (Resources.NotFoundException ex) {
                    Logger.d(TAG, "resources of facebook_app_id not found");
                }
            }
        }
        // return facebook thirdAppId configuration of routeName
        if (facebookAppIdId == null) {
            String route = instance.getOptions().getRoutePolicy().getRouteName();
            if (!TextUtils.isEmpty(route)) {
                // For example, a route name "X" gives the key
                // "/channel/authModes/Facebook/X/thirdAppId".
                String key = "/channel/authModes/Facebook/" + route + "/thirdAppId";
                facebookAppIdId = AGConnectApi.getInstance().getOptions().getString(key);
            }
        }
        // fall back to the facebook appId in the agconnect config
        if (facebookAppIdId == null) {
            facebookAppIdId =
                AGConnectApi.getInstance().getOptions().getString("/facebook/appId");
        }
        return facebookAppIdId;
    }
}
