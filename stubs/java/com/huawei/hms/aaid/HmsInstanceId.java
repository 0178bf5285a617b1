// Stand-in for Huawei HMS Push/AAID (not served by any registry): a per-install id kept in preferences, and a push token made from it and the app id.
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.huawei.hms.common.ApiException;

import java.util.UUID;

public class HmsInstanceId {
    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context.getApplicationContext();
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    private String aaid() {
        SharedPreferences prefs = context.getSharedPreferences("hms_aaid", Context.MODE_PRIVATE);
        String id = prefs.getString("aaid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("aaid", id).apply();
        }
        return id;
    }

    public String getToken(String appId, String scope) throws ApiException {
        // Without an app id (no agconnect-services.json) the package name stands for the app.
        String app = TextUtils.isEmpty(appId) ? context.getPackageName() : appId;
        return app + ":" + scope + ":" + aaid();
    }
}
