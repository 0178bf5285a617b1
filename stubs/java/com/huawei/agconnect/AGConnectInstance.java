// Stand-in for Huawei AppGallery Connect core (not served by any registry): the process-wide instance made by initialize.
package com.huawei.agconnect;

import android.content.Context;

public class AGConnectInstance {
    private static AGConnectInstance instance;
    public static synchronized AGConnectInstance getInstance() {
        return instance;
    }

    public static synchronized void initialize(Context context) {
        if (instance == null) instance = new AGConnectInstance();
    }
}
