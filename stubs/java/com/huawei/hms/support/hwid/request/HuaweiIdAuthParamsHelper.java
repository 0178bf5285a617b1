// Stand-in for Huawei HMS Account (not served by any registry): builds HuaweiIdAuthParams.
package com.huawei.hms.support.hwid.request;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Setters add scope names to an insertion-ordered set, so repeating one changes nothing.
 */
public class HuaweiIdAuthParamsHelper {
    private final Set<String> scopes;

    public HuaweiIdAuthParamsHelper(HuaweiIdAuthParams base) {
        scopes = new LinkedHashSet<>(base.scopes);
    }

    public HuaweiIdAuthParamsHelper setIdToken() {
        scopes.add("idtoken");
        return this;
    }

    public HuaweiIdAuthParamsHelper setEmail() {
        scopes.add("email");
        return this;
    }

    public HuaweiIdAuthParamsHelper setProfile() {
        scopes.add("profile");
        return this;
    }

    public HuaweiIdAuthParams createParams() {
        return new HuaweiIdAuthParams(scopes);
    }
}
