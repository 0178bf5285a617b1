package com.huawei.agconnect.auth.facebook;

public final class R {
    private R() {
    }
}
