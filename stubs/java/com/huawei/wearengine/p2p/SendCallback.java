// Stand-in for Huawei WearEngine (not served by any registry): gets the progress and result of a send.
package com.huawei.wearengine.p2p;

public interface SendCallback {
    void onSendResult(int resultCode);

    void onSendProgress(long progress);
}
