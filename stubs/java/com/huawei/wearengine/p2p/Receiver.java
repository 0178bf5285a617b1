// Stand-in for Huawei WearEngine (not served by any registry): gets the watch's messages.
package com.huawei.wearengine.p2p;

public interface Receiver {
    void onReceiveMessage(Message message);
}
