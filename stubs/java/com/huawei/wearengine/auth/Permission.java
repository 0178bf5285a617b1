// Stand-in for Huawei WearEngine (not served by any registry): the permissions an app asks the user for.
package com.huawei.wearengine.auth;

public enum Permission {
    DEVICE_MANAGER
}
