// Stand-in for Huawei WearEngine (not served by any registry): the user's answer to a permission request.
package com.huawei.wearengine.auth;

public interface AuthCallback {
    void onOk(Permission[] permissions);

    void onCancel();
}
