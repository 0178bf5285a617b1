// Stand-in for Huawei HMS Account (not served by any registry): gives the intent that opens the (absent) sign-in screen.
package com.huawei.hms.support.hwid.service;

import android.content.Intent;

import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;

import java.util.ArrayList;

public class HuaweiIdAuthService {
    public static final String ACTION_SIGN_IN = "com.huawei.hms.support.hwid.SIGN_IN";
    public static final String EXTRA_SCOPES = "scopes";

    private final HuaweiIdAuthParams params;

    public HuaweiIdAuthService(HuaweiIdAuthParams params) {
        this.params = params;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).putStringArrayListExtra(EXTRA_SCOPES, new ArrayList<>(params.scopes));
    }
}
