// Stand-in for Huawei HMS Account (not served by any registry): the signed-in Huawei ID.
package com.huawei.hms.support.hwid.result;

public class AuthHuaweiId {
    private final String idToken;

    public AuthHuaweiId(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
