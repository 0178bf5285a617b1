/*
 * Chooses between the local and remote copy of a module and prefers local. Both versions are
 * fetched first, then a select flag is set: -1 picks local, 1 picks remote, and 0 means neither
 * version was found.
 */
package com.huawei.hms.feature.dynamic.version;

import android.content.Context;

import com.huawei.hms.feature.dynamic.DynamicModule;

public final class LocalPriorityPolicy implements DynamicModule.VersionPolicy {
    @Override
    public final ModuleVersionInfo getModuleVersionInfo(
            Context context, String moduleName, IVersionGetter versionGetter) throws DynamicModule.LoadingException {
        ModuleVersionInfo versionInfo = new ModuleVersionInfo();
        versionInfo.mLocalVersion = versionGetter.getLocalVersion(context, moduleName);
        // A LoadingException from the remote lookup leaves this method without a result, even
        // though the local version was already read.
        versionInfo.mRemoteVersion = versionGetter.getRemoteVersion(context, moduleName);
        if (versionInfo.mLocalVersion == 0 && versionInfo.mRemoteVersion == 0) {
            versionInfo.mVersionSelectFlag = 0;
        } else {
            // Ties go to local: local 3 and remote 3 give -1, while local 2 and remote 5 give 1.
            versionInfo.mVersionSelectFlag = versionInfo.mLocalVersion >= versionInfo.mRemoteVersion ? -1 : 1;
        }
        return versionInfo;
    }
}
