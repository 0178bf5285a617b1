// Stand-in for Huawei WearEngine (not served by any registry): talks to the Device objects a test bonds; sent messages are kept in sentMessages, and replyFromWatch plays a watch reply to the registered receivers.
package com.huawei.wearengine.p2p;

import com.huawei.hmf.tasks.Task;
import com.huawei.wearengine.common.WearEngineErrorCode;
import com.huawei.wearengine.device.Device;

import java.util.ArrayList;
import java.util.List;

public class P2pClient {
    /** Messages sent to a watch, oldest first. */
    public static final List<Message> sentMessages = new ArrayList<>();
    private static final List<Receiver> receivers = new ArrayList<>();

    private String peerPkgName;
    private String peerFingerPrint;

    /** Hands a message from the watch to every registered receiver. */
    public static void replyFromWatch(Message message) {
        List<Receiver> copy;
        synchronized (P2pClient.class) {
            copy = new ArrayList<>(receivers);
        }
        for (Receiver r : copy) r.onReceiveMessage(message);
    }

    public void setPeerPkgName(String pkgName) {
        peerPkgName = pkgName;
    }

    public void setPeerFingerPrint(String fingerPrint) {
        peerFingerPrint = fingerPrint;
    }

    private static Exception notConnected() {
        return new IllegalStateException(WearEngineErrorCode.getErrorMsgFromCode(
                WearEngineErrorCode.ERROR_CODE_P2P_DEVICE_NOT_CONNECTED));
    }

    public Task<Boolean> isAppInstalled(Device device, String pkgName) {
        if (!device.isConnected()) return Task.failure(notConnected());
        return Task.success(device.isInstalled(pkgName));
    }

    public Task<Void> ping(Device device, PingCallback callback) {
        if (!device.isConnected()) return Task.failure(notConnected());
        int code = !device.isInstalled(peerPkgName) ? WearEngineErrorCode.ERROR_CODE_P2P_APP_NOT_INSTALLED
                : device.isRunning(peerPkgName) ? WearEngineErrorCode.ERROR_CODE_P2P_APP_RUNNING
                : WearEngineErrorCode.ERROR_CODE_P2P_APP_NOT_RUNNING;
        callback.onPingResult(code);
        return Task.success(null);
    }

    public Task<Void> send(Device device, Message message, SendCallback callback) {
        if (!device.isConnected()) return Task.failure(notConnected());
        if (!device.isRunning(peerPkgName) || peerFingerPrint == null) {
            callback.onSendResult(device.isInstalled(peerPkgName) ? WearEngineErrorCode.ERROR_CODE_P2P_APP_NOT_RUNNING
                    : WearEngineErrorCode.ERROR_CODE_P2P_APP_NOT_INSTALLED);
            return Task.success(null);
        }
        // The message is only recorded in sentMessages, and full progress and success are reported
        // at once; WearEngine instead transmits it to the app on the watch.
        synchronized (P2pClient.class) {
            sentMessages.add(message);
        }
        callback.onSendProgress(100);
        callback.onSendResult(WearEngineErrorCode.ERROR_CODE_P2P_SEND_OK);
        return Task.success(null);
    }

    /**
     * A registered receiver gets messages here only when replyFromWatch is called, never from a
     * watch; in WearEngine it receives what the watch app sends.
     */
    public Task<Void> registerReceiver(Device device, Receiver receiver) {
        if (!device.isConnected()) return Task.failure(notConnected());
        synchronized (P2pClient.class) {
            if (!receivers.contains(receiver)) receivers.add(receiver);
        }
        return Task.success(null);
    }

    public Task<Void> unregisterReceiver(Receiver receiver) {
        synchronized (P2pClient.class) {
            receivers.remove(receiver);
        }
        return Task.success(null);
    }
}
