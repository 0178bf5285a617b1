/*
 * Wraps the Huawei Wear Engine (HiWear) clients to find a connected watch, get DEVICE_MANAGER
 * permission, and exchange messages and files with a peer app on it. A caller first runs
 * checkPermission, then connectedDevice, which stores the chosen watch in iConnectedDevice. The
 * install check, ping, send and receiver methods all need that field set and connected; without it
 * they return and fire no callback at all. Results arrive asynchronously through
 * HuaweiWearableCallbacks, mostly as successCalback or failCalback. Two static fields on
 * SerifulStelar are shared across instances: hasHuaweiWearable, set by the availability query, and
 * huaweiReceiver, the one receiver reused app-wide.
 */
package ro.daldalio.virtualcard.utils.huawei;

import android.content.Context;
import android.util.Log;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.wearengine.HiWear;
import com.huawei.wearengine.auth.AuthCallback;
import com.huawei.wearengine.auth.AuthClient;
import com.huawei.wearengine.auth.Permission;
import com.huawei.wearengine.common.WearEngineErrorCode;
import com.huawei.wearengine.device.Device;
import com.huawei.wearengine.p2p.Message;
import com.huawei.wearengine.p2p.P2pClient;
import com.huawei.wearengine.p2p.PingCallback;
import com.huawei.wearengine.p2p.Receiver;
import com.huawei.wearengine.p2p.SendCallback;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.utils.Constants;

public class HuaweiWearableComm {

    /**
     * Simple class name, put in front of every debug log line from this class.
     */
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Package name of the peer app on the watch. It is used for the install check and is set on
     * the P2pClient before ping, send and receiver registration.
     */
    private final String peerPkgName = "ro.daldalio.virtualcard.lite";
    /**
     * Passed unchanged to setPeerFingerPrint before sends and receiver registration. The ping path
     * sets only the package name and never this value.
     */
    private final String peerFingerPrint = "ro.daldalio.virtualcard.lite_BEviFkfdEQjyP+eorRt8i3y1VYbSAKMeZN6WRxOr5o+tNe1zKvyjL77iZW23EjYimbvPA7jbEwls5wvOxKZMLaA=";
    private final Context mContext;
    /**
     * Receiver used by this instance. It is either built in registerReceiver or adopted from
     * SerifulStelar.huaweiReceiver, and it is null until registerReceiver runs.
     */
    Receiver iReceiver;
    /**
     * Watch chosen by verifyConectedDeviceList. Every peer-to-peer method checks that it is
     * non-null and still connected before acting.
     */
    Device iConnectedDevice;
    /**
     * Stores only the context. No device or receiver exists until connectedDevice and
     * registerReceiver are called.
     */
    public HuaweiWearableComm(Context context) {
        iReceiver = null;
        mContext = context;
    }

    /**
     * Asks asynchronously whether any wearable is available and stores the answer in the shared
     * SerifulStelar.hasHuaweiWearable flag. On failure it only logs, so the flag keeps its
     * previous value and no caller is told.
     */
    public void queryingAvailableWearable() {
        if (Constants.debug && Constants.debug_level >= 100) Log.d(Constants.debug_tag, TAG+" queryingAvailableWearable");
        HiWear.getDeviceClient(mContext).hasAvailableDevices().addOnSuccessListener(new OnSuccessListener<Boolean>() {
            @Override
            public void onSuccess(Boolean bool) {
                if (Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG+" queryingAvailableWearable hasAvailableDevices onSuccess");
                SerifulStelar.hasHuaweiWearable = bool;
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG+" queryingAvailableWearable hasAvailableDevices onFailure "+e.getMessage());
            }
        });
    }


    /**
     * Calls successCalback when DEVICE_MANAGER is already granted, and otherwise asks the user
     * through requestPermission. If the check itself fails, failCalback is called.
     */
    public void checkPermission(final HuaweiWearableCallbacks callbacks) {
        if (Constants.debug && Constants.debug_level >= 100) Log.d(Constants.debug_tag, TAG+" requestPermission");
        AuthClient authClient = HiWear.getAuthClient(mContext);
        authClient.checkPermission(Permission.DEVICE_MANAGER).addOnSuccessListener(new OnSuccessListener<Boolean>() {
            @Override
            public void onSuccess(Boolean pass) {
                if (Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG+" requestPermission checkPermission addOnSuccessListener "+pass);
                if (pass) {
                    if (callbacks != null) {
                        callbacks.successCalback();
                    }
                } else {
                    // When the permission is not yet granted, the same AuthClient is reused to ask
                    // the user. The final outcome is then reported by requestPermission's
                    // AuthCallback rather than here.
                    requestPermission(callbacks, authClient);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (callbacks != null) {
                    callbacks.failCalback();
                }
            }
        });
    }

    /**
     * A null authClient is accepted and replaced by a fresh one, so callers may pass null. Results
     * reach callbacks only through the AuthCallback: onOk can give success and onCancel gives
     * failure.
     */
    public void requestPermission(final HuaweiWearableCallbacks callbacks, AuthClient authClient) {
        if (authClient == null) authClient = HiWear.getAuthClient(mContext);
        authClient.requestPermission(new AuthCallback() {
                                         @Override
                                         public void onOk(Permission[] permissions) {
                                             if (Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG+" requestPermission checkPermission addOnSuccessListener AuthCallback onOk "+Arrays.toString(permissions));
                                             // Only the first returned permission is inspected. If
                                             // it is not DEVICE_MANAGER, neither successCalback
                                             // nor failCalback fires.
                                             if (permissions[0] == Permission.DEVICE_MANAGER) {
                                                 if (callbacks != null) {
                                                     callbacks.successCalback();
                                                 }
                                             }
                                         }

                                         @Override
                                         public void onCancel() {
                                             if (Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG+" requestPermission checkPermission addOnSuccessListener AuthCallback onCancel");
                                             if (callbacks != null) {
                                                 callbacks.failCalback();
                                             }
                                         }

                                     }, Permission.DEVICE_MANAGER
        ).addOnSuccessListener(new OnSuccessListener<Void>() {
            // These task listeners only log. If the permission request itself fails to start,
            // nothing is forwarded to callbacks.
            @Override
            public void onSuccess(Void aVoid) {
                if (Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG+" requestPermission checkPermission addOnSuccessListener requestPermission addOnSuccessListener");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG+" requestPermission checkPermission addOnSuccessListener requestPermission addOnFailureListener");
            }
        });
    }


    /**
     * Fetches the bonded devices and hands them to verifyConectedDeviceList, which picks the watch
     * and reports the outcome. This must succeed before any install check, ping, send or receiver
     * registration can do anything.
     */
    public void connectedDevice(final HuaweiWearableCallbacks callbacks) {
        if (Constants.debug && Constants.debug_level >= 100) Log.d(Constants.debug_tag, TAG+" connectedDevice");
        HiWear.getDeviceClient(mContext).getBondedDevices().addOnSuccessListener(
                new OnSuccessListener<List<Device>>() {
                    @Override
                    public void onSuccess(List<Device> bondedDevices) {
                        if (Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG+" connectedDevice getBondedDevices addOnSuccessListener onSuccess number"+bondedDevices.size());
                        verifyConectedDeviceList(bondedDevices, callbacks);
                    }
                }
        ).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // A failed device query reports failure, and iConnectedDevice is left as it was
                // from any earlier call.
                if (Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG+" connectedDevice getBondedDevices addOnFailureListener onFailure "+e.getMessage());
                if (callbacks != null) {
                    callbacks.failCalback();
                }
            }
        });
    }

    /**
     * Clears iConnectedDevice first so that a device from an earlier call never survives a new
     * query. It then scans the whole list and calls back once. For example, with the list [A: type
     * 0 connected, B: type 1 connected, C: type 0 connected], C is stored, because later matches
     * overwrite earlier ones. A null or empty list gives failCalback.
     */
    private void verifyConectedDeviceList(List<Device> bondedDevices, HuaweiWearableCallbacks callbacks){
        if (Constants.debug && Constants.debug_level >= 100) Log.d(Constants.debug_tag, TAG+" VerifyConectedDeviceList");
        iConnectedDevice = null;
        if (bondedDevices != null && !bondedDevices.isEmpty()) {
            for (Device device : bondedDevices) {
                if (Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG+" connectedDevice list "+device.toString());
                // Both conditions are needed: a product type of 0 alone does not qualify a device
                // that is disconnected.
                if ((0 == device.getProductType()) && device.isConnected()) {
                    iConnectedDevice = device;
                }
            }
            // Success is reported only if at least one device in the list qualified. A list of
            // only disconnected or other-type devices gives failCalback.
            if (callbacks != null) {
                if (iConnectedDevice != null) {
                    callbacks.successCalback();
                } else {
                    callbacks.failCalback();
                }
            }
        } else {
            if (callbacks != null) {
                callbacks.failCalback();
            }
        }
    }

    /**
     * Asks whether the peer package is installed on the stored watch and maps true to
     * successCalback and false to failCalback. A lookup error also gives failCalback. Without a
     * connected stored device it returns silently with no callback.
     */
    public void applicationInstalledOnWearable(final HuaweiWearableCallbacks callbacks) {
        P2pClient p2pClient = HiWear.getP2pClient(mContext);
        if (iConnectedDevice != null && iConnectedDevice.isConnected()) {
            p2pClient.isAppInstalled(iConnectedDevice, peerPkgName).addOnSuccessListener(new OnSuccessListener<Boolean>() {
                @Override
                public void onSuccess(Boolean bool) {
                    if (Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG+" applicationInstalledOnWearable onSuccess "+bool);
                    if (callbacks != null) {
                        if (bool) {
                            callbacks.successCalback();
                        } else {
                            callbacks.failCalback();
                        }
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    if (Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG+" applicationInstalledOnWearable onSuccess "+e.getMessage());
                    if (callbacks != null) {
                        callbacks.failCalback();
                    }
                }
            });
        }
    }


    /**
     * Pings the peer app on the stored watch. The ping's error code goes to pingResult, and the
     * outcome of the ping task goes to successCalback or failCalback, so one call can produce both
     * a pingResult and a successCalback. Without a connected device nothing fires.
     */
    public void applicationRunOnWearable(final HuaweiWearableCallbacks callbacks) {
        if (Constants.debug && Constants.debug_level >= 100) Log.d(Constants.debug_tag, TAG+" applicationRunOnWearable");
        P2pClient p2pClient = HiWear.getP2pClient(mContext);
        // Only the package name is set for the ping; the fingerprint is set by the send and
        // receiver paths.
        p2pClient.setPeerPkgName(peerPkgName);
        if (iConnectedDevice != null && iConnectedDevice.isConnected()) {
            p2pClient.ping(iConnectedDevice, new PingCallback() {
                        @Override
                        public void onPingResult(int errCode) {
                            if (Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG+" applicationRunOnWearable onPingResult "+errCode);
                            if (callbacks != null) {
                                callbacks.pingResult(errCode);
                            }
                        }
                    }).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            if (Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG+" applicationRunOnWearable addOnSuccessListener onSuccess");
                            if (callbacks != null) {
                                callbacks.successCalback();
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            if (Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG+" applicationRunOnWearable addOnFailureListener onFailure");
                            if (callbacks != null) {
                                callbacks.failCalback();
                            }
                        }
                    });
        }
    }

    /**
     * Encodes the text as UTF-8 before sending, so "é" becomes two payload bytes. The message must
     * be non-null, because getBytes is called on it unconditionally.
     */
    public void sendMessageToWearable(String message, final HuaweiWearableCallbacks callbacks) {
        if (Constants.debug && Constants.debug_level >= 100) Log.d(Constants.debug_tag, TAG+" sendMessageToWearable "+message);
        this.sendMessageToWearableByte(message.getBytes(StandardCharsets.UTF_8), callbacks);
    }


    /**
     * Builds a byte-payload Message, sets the peer package and fingerprint, and sends it to the
     * stored watch. The SendCallback forwards the result codes and progress. Separately, the send
     * task's success or failure maps to successCalback or failCalback, so a caller can receive
     * both kinds of notification for one message.
     */
    public void sendMessageToWearableByte(byte[] message, final HuaweiWearableCallbacks callbacks) {
        if (Constants.debug && Constants.debug_level >= 100) Log.d(Constants.debug_tag, TAG+" sendMessageToWearable ");

        P2pClient p2pClient = HiWear.getP2pClient(mContext);
        p2pClient.setPeerPkgName(peerPkgName);
        p2pClient.setPeerFingerPrint(peerFingerPrint);

        Message.Builder builder = new Message.Builder();
        builder.setPayload(message);
        Message sendMsg = builder.build();

        SendCallback sendCallback = new SendCallback() {
            @Override
            public void onSendResult(int resultCode) {
                if (Constants.debug && Constants.debug_level >= 80) Log.d(Constants.debug_tag, TAG+" sendMessageToWearable sendCallback onSendResult resultCode:" + resultCode);
                if (callbacks != null) {
                    callbacks.sendResultCallback(resultCode);
                }
            }

            @Override
            public void onSendProgress(long progress) {
                if (Constants.debug && Constants.debug_level >= 80) Log.d(Constants.debug_tag, TAG+" sendMessageToWearable sendCallback onSendProgress progress:" + progress);
                if (callbacks != null) {
                    // Progress for byte messages carries a null path, which lets callers tell it
                    // apart from file progress, where the path is given.
                    callbacks.sendProgressCallback(progress, null);
                }
            }
        };
        // If the stored device is missing or disconnected, the message built above is dropped and
        // no callback of any kind fires.
        if (iConnectedDevice != null && iConnectedDevice.isConnected() && sendMsg != null) {
            p2pClient.send(iConnectedDevice, sendMsg, sendCallback).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    if (Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG+" sendMessageToWearable send addOnSuccessListener");
                    if (callbacks != null) {
                        callbacks.successCalback();
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    if (Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG+" sendMessageToWearable send addOnFailureListener");
                    if (callbacks != null) {
                        callbacks.failCalback();
                    }
                }
            });
        }
    }

    /**
     * Sends a file as the message payload. It works like sendMessageToWearableByte, except that
     * progress reports include the file's path so callers can tell concurrent files apart. The
     * file must be non-null, since getName is called before any check. The name is used only in
     * log lines.
     */
    public void sendFileToWearableFile(File file, final HuaweiWearableCallbacks callbacks) {
        // exists() and length() are evaluated only when debug logging at this level is on, because
        // the condition short-circuits.
        if (Constants.debug && Constants.debug_level >= 100) Log.d(Constants.debug_tag, TAG+" sendFileToWearableFile file exists "+file.exists()+" file size "+file.length());

        String fileName = file.getName();
        String filePath = file.getPath();

        Message.Builder builder = new Message.Builder();
        builder.setPayload(file);
        Message sendMsg = builder.build();

        P2pClient p2pClient = HiWear.getP2pClient(mContext);
        p2pClient.setPeerPkgName(peerPkgName);
        p2pClient.setPeerFingerPrint(peerFingerPrint);



        SendCallback sendCallback = new SendCallback() {
            @Override
            public void onSendResult(int resultCode) {
                // The readable error text is for the log only; callbacks receive the raw result
                // code.
                if (Constants.debug && Constants.debug_level >= 80) Log.d(Constants.debug_tag, TAG+" sendFileToWearableFile "+fileName+" sendCallback onSendResult resultCode:" + resultCode + " error:"+WearEngineErrorCode.getErrorMsgFromCode(resultCode));
                if (callbacks != null) {
                    callbacks.sendResultCallback(resultCode);
                }
            }

            @Override
            public void onSendProgress(long progress) {
                if (Constants.debug && Constants.debug_level >= 80) Log.d(Constants.debug_tag, TAG+" sendFileToWearableFile "+fileName+" sendCallback onSendProgress progress:" + progress);
                if (callbacks != null) {
                    callbacks.sendProgressCallback(progress, filePath);
                }
            }
        };
        // Same gate as for byte messages: with no connected stored device the file is not sent and
        // nothing is reported.
        if (iConnectedDevice != null && iConnectedDevice.isConnected() && sendMsg != null) {
            p2pClient.send(iConnectedDevice, sendMsg, sendCallback).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    if (Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG+" sendFileToWearableFile "+fileName+" send addOnSuccessListener");
                    if (callbacks != null) {
                        callbacks.successCalback();
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    if (Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG+" sendFileToWearableFile "+fileName+" send addOnFailureListener");
                    if (callbacks != null) {
                        callbacks.failCalback();
                    }
                }
            });
        }
    }

    /**
     * Sets up delivery of incoming watch messages to callbacks.onMessageReceived. If a shared
     * receiver already exists, it is adopted and success is reported without registering again. In
     * that case the callbacks passed to this call never receive messages; they keep going to the
     * callbacks captured when the shared receiver was first built. Only one receiver is registered
     * app-wide this way.
     */
    public void registerReceiver(final HuaweiWearableCallbacks callbacks) {
        if (Constants.debug && Constants.debug_level >= 100) Log.d(Constants.debug_tag, TAG+" receiveMessageFromWearable");
        // A receiver registered earlier is shared app-wide; reuse it instead of registering again
        if (SerifulStelar.huaweiReceiver != null) {
            iReceiver = SerifulStelar.huaweiReceiver;
            if (callbacks != null) {
                callbacks.successCalback();
            }
            return;
        }
        P2pClient p2pClient = HiWear.getP2pClient(mContext);
        p2pClient.setPeerPkgName(peerPkgName);
        p2pClient.setPeerFingerPrint(peerFingerPrint);
        // The receiver is assigned before registration and stays set even if registration is
        // skipped or fails. unregisterReceiver acts on whatever is held here.
        iReceiver = new Receiver(){
            @Override
            public void onReceiveMessage(Message message) {
                if (Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG+" receiveMessageFromWearable onReceiveMessage");
                if (callbacks != null) {
                    callbacks.onMessageReceived(message);
                }
            }
        };



        // Without a connected stored device the new receiver is never registered, and neither
        // successCalback nor failCalback fires.
        if (iConnectedDevice != null && iConnectedDevice.isConnected()) {
            HiWear.getP2pClient(mContext).registerReceiver(iConnectedDevice, iReceiver).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    if (Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG+" receiveMessageFromWearable registerReceiver addOnFailureListener "+e.getMessage());
                    if (callbacks != null) {
                        callbacks.failCalback();
                    }
                }
            }).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    if (Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG+" receiveMessageFromWearable registerReceiver addOnSuccessListener");
                    // The receiver is published to the shared field only after registration
                    // succeeds, so a failed registration is never reused by later instances.
                    SerifulStelar.huaweiReceiver = iReceiver;
                    if (callbacks != null) {
                        callbacks.successCalback();
                    }
                }
            });
        }
    }

    /**
     * Unregisters both this instance's receiver and the shared one. Each reference is cleared only
     * when its own unregistration succeeds; failures are ignored, so the reference is kept. When
     * iReceiver was adopted from the shared field, the same receiver object is passed to
     * unregisterReceiver twice.
     */
    public void unregisterReceiver() {
        if (Constants.debug && Constants.debug_level >= 100) Log.d(Constants.debug_tag, TAG+" unregisterReceiver");
        if (iReceiver!= null) {
            HiWear.getP2pClient(mContext).unregisterReceiver(iReceiver)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            iReceiver = null;
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                        }
                    });
        }
        // Clearing the shared field lets the next registerReceiver call, from any instance, build
        // and register a fresh receiver instead of adopting this one.
        if (SerifulStelar.huaweiReceiver != null) {
            HiWear.getP2pClient(mContext).unregisterReceiver(SerifulStelar.huaweiReceiver)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            SerifulStelar.huaweiReceiver = null;
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                        }
                    });
        }
    }


}
