// Stand-in for Huawei HMS Account (not served by any registry): the sign-in outcome (ID token or failure status) is what a test sets with setSignInResult/setSignInFailure.
package com.huawei.hms.support.hwid;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;
import com.huawei.hms.support.hwid.service.HuaweiIdAuthService;

public class HuaweiIdAuthManager {
    /** Status of a sign-in that gave no account (the user backed out, or no sign-in screen). */
    public static final int STATUS_NO_ACCOUNT = 1;

    private static String idToken;
    private static int failureStatus = STATUS_NO_ACCOUNT;

    public static synchronized void setSignInResult(String token) {
        idToken = token;
    }

    public static synchronized void setSignInFailure(int statusCode) {
        idToken = null;
        failureStatus = statusCode;
    }

    public static HuaweiIdAuthService getService(Activity activity, HuaweiIdAuthParams params) {
        return new HuaweiIdAuthService(params);
    }

    public static synchronized Task<AuthHuaweiId> parseAuthResultFromIntent(Intent data) {
        if (idToken != null) return Task.success(new AuthHuaweiId(idToken));
        return Task.failure(new ApiException(failureStatus, "Huawei ID sign-in failed"));
    }
}
