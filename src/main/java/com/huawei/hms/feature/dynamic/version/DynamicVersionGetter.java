/*
 * Adapts DynamicModule's static version lookups to the IVersionGetter interface, so a version
 * policy can ask one object for a module's local and remote version; both calls pass their
 * arguments straight through.
 */
package com.huawei.hms.feature.dynamic.version;

import android.content.Context;

import com.huawei.hms.feature.dynamic.DynamicModule;

public final class DynamicVersionGetter implements DynamicModule.VersionPolicy.IVersionGetter {
    @Override
    public final int getLocalVersion(Context context, String moduleName) {
        return DynamicModule.getLocalVersion(context, moduleName);
    }

    @Override
    public final int getRemoteVersion(Context context, String moduleName) throws DynamicModule.LoadingException {
        return DynamicModule.getRemoteVersion(context, moduleName);
    }
}
