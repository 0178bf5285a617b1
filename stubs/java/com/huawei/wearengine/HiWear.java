// Stand-in for Huawei WearEngine (not served by any registry): hands out the device, auth and P2P clients, one of each per process.
package com.huawei.wearengine;

import android.content.Context;

import com.huawei.wearengine.auth.AuthClient;
import com.huawei.wearengine.device.DeviceClient;
import com.huawei.wearengine.p2p.P2pClient;

public class HiWear {
    private static final DeviceClient deviceClient = new DeviceClient();
    private static final AuthClient authClient = new AuthClient();
    private static final P2pClient p2pClient = new P2pClient();

    public static DeviceClient getDeviceClient(Context context) {
        return deviceClient;
    }

    public static AuthClient getAuthClient(Context context) {
        return authClient;
    }

    public static P2pClient getP2pClient(Context context) {
        return p2pClient;
    }
}
