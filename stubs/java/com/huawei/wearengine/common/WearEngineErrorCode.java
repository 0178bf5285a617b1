// Stand-in for Huawei WearEngine (not served by any registry): the result codes the app checks, with their text.
package com.huawei.wearengine.common;

public class WearEngineErrorCode {
    public static final int ERROR_CODE_P2P_APP_NOT_INSTALLED = 200;
    public static final int ERROR_CODE_P2P_APP_NOT_RUNNING = 201;
    public static final int ERROR_CODE_P2P_APP_RUNNING = 202;
    public static final int ERROR_CODE_P2P_DEVICE_NOT_CONNECTED = 203;
    public static final int ERROR_CODE_P2P_SEND_OK = 207;

    public static String getErrorMsgFromCode(int code) {
        switch (code) {
            case ERROR_CODE_P2P_APP_NOT_INSTALLED: return "peer app not installed";
            case ERROR_CODE_P2P_APP_NOT_RUNNING: return "peer app not running";
            case ERROR_CODE_P2P_APP_RUNNING: return "peer app running";
            case ERROR_CODE_P2P_DEVICE_NOT_CONNECTED: return "device not connected";
            case ERROR_CODE_P2P_SEND_OK: return "sent";
            default: return "unknown error";
        }
    }
}
