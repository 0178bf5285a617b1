/*
 * Chooses between the local and remote copy of a module and prefers remote. Both versions are
 * fetched first, then a select flag is set: 1 picks remote, -1 picks local, and 0 means neither
 * version was found.
 */
package com.huawei.hms.feature.dynamic.version;

import android.content.Context;

import com.huawei.hms.feature.dynamic.DynamicModule;

public final class RemotePriorityPolicy implements DynamicModule.VersionPolicy {
    @Override
    public final ModuleVersionInfo getModuleVersionInfo(
            Context context, String moduleName, IVersionGetter versionGetter) throws DynamicModule.LoadingException {
        ModuleVersionInfo versionInfo = new ModuleVersionInfo();
        versionInfo.mLocalVersion = versionGetter.getLocalVersion(context, moduleName);
        versionInfo.mRemoteVersion = versionGetter.getRemoteVersion(context, moduleName);
        // Zero for both versions is the only case that yields flag 0.
        if (versionInfo.mLocalVersion == 0 && versionInfo.mRemoteVersion == 0) {
            versionInfo.mVersionSelectFlag = 0;
        } else {
            // Ties go to remote: local 3 and remote 3 give 1, while local 5 and remote 2 give -1.
            versionInfo.mVersionSelectFlag = versionInfo.mRemoteVersion >= versionInfo.mLocalVersion ? 1 : -1;
        }
        return versionInfo;
    }
}
