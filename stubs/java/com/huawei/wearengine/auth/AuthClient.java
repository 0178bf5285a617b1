// Stand-in for Huawei WearEngine (not served by any registry): permissions granted so far; the user's answer to a request is what a test sets with setUserGrants.
package com.huawei.wearengine.auth;

import com.huawei.hmf.tasks.Task;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

public class AuthClient {
    private static final Set<Permission> granted = EnumSet.noneOf(Permission.class);
    private static boolean userGrants = true;

    public static synchronized void setUserGrants(boolean grants) {
        userGrants = grants;
    }

    public Task<Boolean> checkPermission(Permission permission) {
        synchronized (AuthClient.class) {
            return Task.success(granted.contains(permission));
        }
    }

    public Task<Void> requestPermission(AuthCallback callback, Permission... permissions) {
        boolean ok;
        synchronized (AuthClient.class) {
            ok = userGrants;
            if (ok) granted.addAll(Arrays.asList(permissions));
        }
        if (ok) {
            callback.onOk(permissions);
        } else {
            callback.onCancel();
        }
        return Task.success(null);
    }
}
