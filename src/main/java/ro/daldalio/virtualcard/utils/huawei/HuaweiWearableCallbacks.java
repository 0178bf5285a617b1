/*
 * Declares the callbacks through which the wearable code reports received messages, send results
 * and progress, ping results, and plain success or failure.
 */
package ro.daldalio.virtualcard.utils.huawei;

import com.huawei.wearengine.p2p.Message;

public interface HuaweiWearableCallbacks {
    public void onMessageReceived(Message message);
    public void sendResultCallback(int code);
    public void sendProgressCallback(long l, String filePath);

    public void pingResult(int code);

    public void failCalback();
    public void successCalback();
}
