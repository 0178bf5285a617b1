// Stand-in for Huawei WearEngine (not served by any registry): gets the state of the peer app a ping found.
package com.huawei.wearengine.p2p;

public interface PingCallback {
    void onPingResult(int errCode);
}
