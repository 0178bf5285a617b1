package com.huawei.hms.feature.dynamic.version;

import android.content.Context;

import com.huawei.hms.feature.dynamic.DynamicModule;

public final class RemoteFallbackPolicy implements DynamicModule.VersionPolicy {
    @Override
    public final ModuleVersionInfo getModuleVersionInfo(
            Context context, String moduleName, IVersionGetter versionGetter) throws DynamicModule.LoadingException {
        ModuleVersionInfo versionInfo = new ModuleVersionInfo();
        // Remote is queried first, and local is read only when remote is 0. On the early return
        // mLocalVersion is never filled in.
        versionInfo.mRemoteVersion = versionGetter.getRemoteVersion(context, moduleName);
        if (versionInfo.mRemoteVersion != 0) {
            // If remote version is found, always select the remote one.
            versionInfo.mVersionSelectFlag = 1;
            return versionInfo;
        }

        versionInfo.mLocalVersion = versionGetter.getLocalVersion(context, moduleName);
        if (versionInfo.mLocalVersion != 0) {
            // If remote version is not found, and local version is found,
            // then select the local version.
            versionInfo.mVersionSelectFlag = -1;
        }
        // When both are 0 the flag is not assigned here.
        return versionInfo;
    }
}
