/*
 * Syncs the user's loyalty cards from the phone to a connected watch through the Wear Engine
 * messaging library, with every step reported back through HuaweiWearableComm callbacks.
 * syncWearable shows a loader and starts a chain: checkPermission, getConectedDevices,
 * isAppInstalledOnDevice, isAppRunningOnDevice and registerReceiver. Each step starts the next one
 * only from its success path, and a failure hides the loader and usually shows a dialog. After the
 * receiver is registered a deviceInfo request goes to the watch, and its device reply reaches
 * sendListOfCards through proccessMessage. sendListOfCards reads the cards from the local
 * database, writes a barcode image and a JSON file per card, and sends them followed by the card
 * count, the logos and an end file. Two main-thread timers share a 30 second wait: one retries the
 * device-info request, the other sends an ends message once sends stop arriving.
 */
package ro.daldalio.virtualcard.utils.huawei;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.huawei.wearengine.common.WearEngineErrorCode;
import com.huawei.wearengine.p2p.Message;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.activities.ActivityChooseBarcode;
import ro.daldalio.virtualcard.data.Supplier;
import ro.daldalio.virtualcard.database.UserCardsTable;
import ro.daldalio.virtualcard.fragments.ActionDialogFragment;
import ro.daldalio.virtualcard.fragments.BarcodeFragmentNEW;
import ro.daldalio.virtualcard.utils.AppDelegate;
import ro.daldalio.virtualcard.utils.Constants;
import ro.daldalio.virtualcard.utils.GeneralActionBarActivity;
import ro.daldalio.virtualcard.utils.ImageUtils;
import ro.daldalio.virtualcard.utils.Utils;

/**
 * Keeps one activity and one communication object for the whole session. Every dialog path casts
 * the activity to FragmentActivity, so it must be one. Loader calls only take effect when the
 * activity is a GeneralActionBarActivity, whose pd field holds the loader created in syncWearable.
 */
public class HuaweiWearable{
    private final Activity activity;
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Created in the constructor from the application context and used by every step; its
     * registerReceiver and unregisterReceiver calls open and close the window in which watch
     * messages reach proccessMessage.
     */
    private HuaweiWearableComm huaweiClass;

    /**
     * Distinct logo ids met while building the card list, in first-seen order. logoNames holds the
     * card name for each id at the same index, since the two lists are only ever appended
     * together. Both stay null until sendListOfCards runs, and sendLogo serves only ids found
     * here.
     */
    private ArrayList<String> logoIds;
    private ArrayList<String> logoNames;

    /**
     * Delay in milliseconds, 30 * 1000 = 30000, shared by both timers below.
     */
    int huaweiTimeToWait=30*1000;
    /**
     * Bound to the main looper, so both runnables run on the UI thread, where the dialogs and the
     * loader are handled.
     */
    Handler huaweiHandler=new Handler(Looper.getMainLooper());

    /**
     * Runs once the timer has gone 30 seconds without being restarted, that is, after the last
     * send result of 207 or the last logo request. It then tells the watch the session is over
     * with a JSON message whose type is ends.
     */
    Runnable huaweiRunnable=new Runnable() {
        @Override
        public void run() {
            //send message to wearable to ends communication
            if(huaweiClass==null){
                huaweiClass = new HuaweiWearableComm(activity);
            }
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", "ends");
                // Whatever result this message gets, the loader is hidden in sendResultCallback,
                // making this the normal end of a sync. Any result other than 207 also unregisters
                // the receiver and shows the code.
                huaweiClass.sendMessageToWearable(jsonObject.toString(), new HuaweiWearableCallbacks() {
                    @Override
                    public void successCalback() {

                    }

                    @Override
                    public void failCalback() {
                        // A failed ends message drops the receiver, so later watch messages are no
                        // longer routed to proccessMessage, and then reports the failure.
                        huaweiClass.unregisterReceiver();
                        FragmentManager fm = ((FragmentActivity)activity).getSupportFragmentManager();
                        if(fm!=null) {
                            ActionDialogFragment fragment = new ActionDialogFragment();
                            Bundle args = new Bundle();
                            args.putString("title", activity.getResources().getString(R.string.draga_utilizator));
                            args.putString("message", activity.getResources().getString(R.string.huawei_send_file_error) + " (fail)");
                            args.putString("buttonNeutralText", activity.getResources().getString(R.string.inchide));
                            args.putBoolean("cancelable", true);
                            fragment.setArguments(args);
                            fragment.show(fm, "HuaweiDialog");
                        }
                    }

                    @Override
                    public void sendResultCallback(int resultCode) {
                        if(activity instanceof GeneralActionBarActivity) {
                            SerifulStelar.hideLoader(((GeneralActionBarActivity) activity).pd);
                        }
                        if (resultCode == 207) {

                        }
                        else {
                            //unregister receiver
                            huaweiClass.unregisterReceiver();
                            //show error message to user

                            FragmentManager fm = ((FragmentActivity)activity).getSupportFragmentManager();
                            if(fm!=null) {
                                ActionDialogFragment fragment = new ActionDialogFragment();
                                Bundle args = new Bundle();
                                args.putString("title", activity.getResources().getString(R.string.draga_utilizator));
                                // The message appends the library's text for the code and the raw
                                // code, so result code c gives the base error text followed by "
                                // (text - c)".
                                args.putString("message", activity.getResources().getString(R.string.huawei_send_file_error) + " (" +
                                        WearEngineErrorCode.getErrorMsgFromCode(resultCode) + " - " + resultCode + ")");
                                args.putString("buttonNeutralText", activity.getResources().getString(R.string.inchide));
                                args.putBoolean("cancelable", true);
                                fragment.setArguments(args);
                                fragment.show(fm, "HuaweiDialog");
                            }
                        }
                    }

                    @Override
                    public void pingResult(int resultCode) {

                    }

                    @Override
                    public void sendProgressCallback(long progress, String url) {

                    }

                    @Override
                    public void onMessageReceived(Message message) {

                    }
                });
            } catch (JSONException e) {
                if (Constants.debug && Constants.debug_level >= 90) {
                    Log.d(Constants.debug_tag, TAG + " registerReceiver successCalback error " + e.getMessage());
                }
            }
        }
    };

    /**
     * Second device-info attempt, posted 30 seconds after the first attempt got a result other
     * than 207. proccessMessage cancels it when a wakeup message arrives first and sends the
     * request at once instead.
     */
    Runnable huaweiRunnableRequestDeviceInfo=new Runnable() {
        @Override
        public void run() {
            requestDeviceInfo(1);
        }
    };

    /**
     * Set only after a failed first device-info request. While it is true, one wakeup message from
     * the watch triggers the retry; clearing it makes any later wakeup message do nothing.
     */
    boolean waitForWakeUpApp = false;

    /**
     * Only stores the activity and creates the communication object; nothing is sent to the watch
     * until syncWearable is called.
     */
    public HuaweiWearable(Activity activity) {
        this.activity = activity;
        huaweiClass = new HuaweiWearableComm(activity.getApplicationContext());
    }

    private RequestQueue requestQueue;
    /**
     * Creates one Volley queue from the application context on first use and reuses it for every
     * later logo download.
     */
    private RequestQueue getRQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(activity.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Entry point of a sync. The loader is stored on the activity before the first asynchronous
     * step, so every later failure path can hide it through the same pd field.
     */
    public void syncWearable(){
        if(Constants.debug && Constants.debug_level >= 90){
            Log.d(Constants.debug_tag, TAG + " syncWearable");
        }
        if(activity instanceof GeneralActionBarActivity){
            ((GeneralActionBarActivity) activity).pd=SerifulStelar.showLoader(activity);
        }
        checkPermission();
    }

    /**
     * First step of the chain. Success moves on to the device lookup; failure hides the loader and
     * shows the permission dialog. The remaining callback methods are not used by this step and
     * stay empty.
     */
    private void checkPermission() {
        if(Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG + " checkPermission");
        huaweiClass.checkPermission(new HuaweiWearableCallbacks() {
            @Override
            public void successCalback() {
                getConectedDevices();
            }

            @Override
            public void failCalback() {
                if(activity instanceof GeneralActionBarActivity) {
                    SerifulStelar.hideLoader(((GeneralActionBarActivity) activity).pd);
                }
                // The same dialog pattern repeats through the class: title, message, a neutral
                // close button and cancelable true are passed as arguments, and the fragment is
                // shown under the tag HuaweiDialog. The cast throws ClassCastException if the
                // activity is not a FragmentActivity.
                FragmentManager fm = ((FragmentActivity)activity).getSupportFragmentManager();
                if(fm!=null){
                    ActionDialogFragment fragment = new ActionDialogFragment();
                    Bundle args = new Bundle();
                    args.putString("title", activity.getResources().getString(R.string.draga_utilizator));
                    args.putString("message", activity.getResources().getString(R.string.huawei_permission_not_granted));
                    args.putString("buttonNeutralText", activity.getResources().getString(R.string.inchide));
                    args.putBoolean("cancelable", true);
                    fragment.setArguments(args);
                    fragment.show(fm, "HuaweiDialog");
                }
            }

            @Override
            public void sendResultCallback(int resultCode) {

            }

            @Override
            public void onMessageReceived(Message message) {

            }

            @Override
            public void pingResult(int resultCode) {

            }

            @Override
            public void sendProgressCallback(long progress, String url) {

            }
        });
    }


    /**
     * Second step: asks the communication object for a connected watch. Success goes on to the
     * install check; failure shows the no-device dialog.
     */
    private void getConectedDevices() {
        if(Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG + " huaweiGetConectedDevices");
        huaweiClass.connectedDevice(new HuaweiWearableCallbacks() {
            @Override
            public void successCalback() {
                if(Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG + " huaweiGetConectedDevices connectedDevice successCalback");
                isAppInstalledOnDevice();
            }

            @Override
            public void failCalback() {
                if(Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG + " huaweiGetConectedDevices connectedDevice failCalback");
                if(activity instanceof GeneralActionBarActivity) {
                    SerifulStelar.hideLoader(((GeneralActionBarActivity) activity).pd);
                }
                FragmentManager fm = ((FragmentActivity)activity).getSupportFragmentManager();
                if(fm!=null){
                    ActionDialogFragment fragment = new ActionDialogFragment();
                    Bundle args = new Bundle();
                    args.putString("title", activity.getResources().getString(R.string.draga_utilizator));
                    args.putString("message", activity.getResources().getString(R.string.huawei_connected_devices_not_found));
                    args.putString("buttonNeutralText", activity.getResources().getString(R.string.inchide));
                    args.putBoolean("cancelable", true);
                    fragment.setArguments(args);
                    fragment.show(fm, "HuaweiDialog");
                }
            }

            @Override
            public void sendResultCallback(int resultCode) {

            }

            @Override
            public void onMessageReceived(Message message) {

            }

            @Override
            public void pingResult(int resultCode) {

            }

            @Override
            public void sendProgressCallback(long progress, String url) {

            }
        });
    }

    /**
     * Third step: success starts the running check with a retry count of 0; failure shows the
     * not-installed dialog.
     */
    private void isAppInstalledOnDevice() {
        if(Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG + " huaweiIsAppInstalledOnDevice");
        huaweiClass.applicationInstalledOnWearable(new HuaweiWearableCallbacks() {
            @Override
            public void successCalback() {
                if(Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG + " huaweiIsAppInstalledOnDevice applicationInstalledOnWearable successCalback");

                isAppRunningOnDevice(0);
            }

            @Override
            public void failCalback() {
                if(Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG + " huaweiIsAppInstalledOnDevice applicationInstalledOnWearable failCalback");
                if(activity instanceof GeneralActionBarActivity) {
                    SerifulStelar.hideLoader(((GeneralActionBarActivity) activity).pd);
                }
                FragmentManager fm = ((FragmentActivity)activity).getSupportFragmentManager();
                if(fm!=null){
                    ActionDialogFragment fragment = new ActionDialogFragment();
                    Bundle args = new Bundle();
                    args.putString("title", activity.getResources().getString(R.string.draga_utilizator));
                    args.putString("message", activity.getResources().getString(R.string.huawei_application_not_found_on_wearable));
                    args.putString("buttonNeutralText", activity.getResources().getString(R.string.inchide));
                    args.putBoolean("cancelable", true);
                    fragment.setArguments(args);
                    fragment.show(fm, "HuaweiDialog");
                }
            }

            @Override
            public void sendResultCallback(int resultCode) {

            }

            @Override
            public void onMessageReceived(Message message) {

            }

            @Override
            public void pingResult(int resultCode) {

            }

            @Override
            public void sendProgressCallback(long progress, String url) {

            }
        });
    }

    /**
     * Fourth step, which may call itself. The decision comes from pingResult, not from
     * successCalback, whose body only logs. times counts the earlier attempts and is an Integer,
     * unboxed in the comparisons below.
     */
    private void isAppRunningOnDevice(Integer times) {
        if(Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG + " huaweiIsAppRunningOnDevice");
        huaweiClass.applicationRunOnWearable(new HuaweiWearableCallbacks() {
            @Override
            public void successCalback() {
                if(Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG + " huaweiIsAppRunningOnDevice applicationRunOnWearable successCalback");

            }

            @Override
            public void failCalback() {
                if(Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG + " huaweiIsAppRunningOnDevice applicationRunOnWearable failCalback");
                if(activity instanceof GeneralActionBarActivity) {
                    SerifulStelar.hideLoader(((GeneralActionBarActivity) activity).pd);
                }
                FragmentManager fm = ((FragmentActivity)activity).getSupportFragmentManager();
                if(fm!=null){
                    ActionDialogFragment fragment = new ActionDialogFragment();
                    Bundle args = new Bundle();
                    args.putString("title", activity.getResources().getString(R.string.draga_utilizator));
                    args.putString("message", activity.getResources().getString(R.string.huawei_application_not_found_on_wearable));
                    args.putString("buttonNeutralText", activity.getResources().getString(R.string.inchide));
                    args.putBoolean("cancelable", true);
                    fragment.setArguments(args);
                    fragment.show(fm, "HuaweiDialog");
                }
            }

            @Override
            public void sendResultCallback(int resultCode) {

            }

            @Override
            public void onMessageReceived(Message message) {

            }

            @Override
            public void pingResult(int resultCode) {
                if(Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG + " huaweiIsAppRunningOnDevice applicationRunOnWearable pingResult " +resultCode);
                // Result 202 moves on to registering the receiver. Any code other than 202 and 201
                // hides the loader and stops without a dialog. Result 201 starts the next check
                // straight away, with no delay, while times is below 5. Calls with times 0 to 4
                // each retry and the call with times 5 shows the dialog, so at most six calls are
                // made.
                if(resultCode == 202){
                    registerReceiver();
                }else if(resultCode != 201){
                    if(activity instanceof GeneralActionBarActivity) {
                        SerifulStelar.hideLoader(((GeneralActionBarActivity) activity).pd);
                    }
                }else{
                    if(times<5) {
                        isAppRunningOnDevice(times+1);
                    } else {
                        if(activity instanceof GeneralActionBarActivity) {
                            SerifulStelar.hideLoader(((GeneralActionBarActivity) activity).pd);
                        }
                        FragmentManager fm = ((FragmentActivity)activity).getSupportFragmentManager();
                        if(fm!=null){
                            ActionDialogFragment fragment = new ActionDialogFragment();
                            Bundle args = new Bundle();
                            args.putString("title", activity.getResources().getString(R.string.draga_utilizator));
                            args.putString("message", activity.getResources().getString(R.string.huawei_application_not_found_on_wearable));
                            args.putString("buttonNeutralText", activity.getResources().getString(R.string.inchide));
                            args.putBoolean("cancelable", true);
                            fragment.setArguments(args);
                            fragment.show(fm, "HuaweiDialog");
                        }
                    }
                }
            }

            @Override
            public void sendProgressCallback(long progress, String url) {

            }
        });
    }

    //----------------------------------
    // registerReceiver
    //----------------------------------
    private void registerReceiver() {
        // Fifth step. Once the receiver is registered, every watch message arrives through
        // onMessageReceived below and goes to proccessMessage; the first device-info request is
        // then sent with times 0.
        if(Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG + " huaweiRegisterReceiver");
        huaweiClass.registerReceiver(new HuaweiWearableCallbacks() {
            @Override
            public void successCalback() {
                if(Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG + " huaweiRegisterReceiver registerReceiver successCalback");
                requestDeviceInfo(0);

            }

            @Override
            public void failCalback() {
                if(Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG + " huaweiRegisterReceiver registerReceiver failCalback");
                if(activity instanceof GeneralActionBarActivity) {
                    SerifulStelar.hideLoader(((GeneralActionBarActivity) activity).pd);
                }
                FragmentManager fm = ((FragmentActivity)activity).getSupportFragmentManager();
                if(fm!=null){
                    ActionDialogFragment fragment = new ActionDialogFragment();
                    Bundle args = new Bundle();
                    args.putString("title", activity.getResources().getString(R.string.draga_utilizator));
                    args.putString("message", activity.getResources().getString(R.string.huawei_send_file_error) + " (fail)");
                    args.putString("buttonNeutralText", activity.getResources().getString(R.string.inchide));
                    args.putBoolean("cancelable", true);
                    fragment.setArguments(args);
                    fragment.show(fm, "HuaweiDialog");
                }
            }

            @Override
            public void sendResultCallback(int resultCode) {

            }

            @Override
            public void onMessageReceived(Message message) {
                // Runs for every incoming message for as long as the receiver stays registered,
                // not only during the steps of this chain.
                if(Constants.debug && Constants.debug_level >= 80) Log.d(Constants.debug_tag, TAG + " huaweiRegisterReceiver registerReceiver onMessageReceived");
                proccessMessage(message);
            }

            @Override
            public void pingResult(int resultCode) {

            }

            @Override
            public void sendProgressCallback(long progress, String url) {

            }
        });
    }

    //----------------------------------
    // requestDeviceInfo
    //----------------------------------
    private void requestDeviceInfo(Integer times) {
        // times is 0 for the first request and 1 for the retry from the timer or from a wakeup
        // message. A result of 207 does nothing here; the sync continues only when the watch
        // answers with a message whose type is device.
        if(Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG + " huaweiRequestDeviceInfo " +times);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "deviceInfo");
            huaweiClass.sendMessageToWearable(jsonObject.toString(), new HuaweiWearableCallbacks() {
                @Override
                public void successCalback() {

                }

                @Override
                public void failCalback() {
                    if(Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG + " huaweiRequestDeviceInfo sendMessageToWearable failCalback " +times);
                    // A failed send ends the session: the receiver is unregistered, so no further
                    // watch messages are handled.
                    huaweiClass.unregisterReceiver();
                    if(activity instanceof GeneralActionBarActivity) {
                        SerifulStelar.hideLoader(((GeneralActionBarActivity) activity).pd);
                    }
                    FragmentManager fm = ((FragmentActivity)activity).getSupportFragmentManager();
                    if(fm!=null){
                        ActionDialogFragment fragment = new ActionDialogFragment();
                        Bundle args = new Bundle();
                        args.putString("title", activity.getResources().getString(R.string.draga_utilizator));
                        args.putString("message", activity.getResources().getString(R.string.huawei_send_file_error) + " (fail)");
                        args.putString("buttonNeutralText", activity.getResources().getString(R.string.inchide));
                        args.putBoolean("cancelable", true);
                        fragment.setArguments(args);
                        fragment.show(fm, "HuaweiDialog");
                    }
                }

                @Override
                public void sendResultCallback(int resultCode) {
                    if (resultCode == 207) {

                    }
                    else{
                        // With times 0 no error is shown yet. removeCallbacks before postDelayed
                        // keeps at most one retry pending if this branch runs twice. With times 1
                        // the session ends with the error dialog, whose message carries " 1 "
                        // where the shared send-file callbacks in sendListOfCards use " 2 ".
                        if(times == 0 ){
                            // first attempt: wait for the wearable app to wake up and ask again
                            waitForWakeUpApp = true;
                            huaweiHandler.removeCallbacks(huaweiRunnableRequestDeviceInfo);
                            huaweiHandler.postDelayed(huaweiRunnableRequestDeviceInfo, huaweiTimeToWait);
                        }
                        else {
                            //unregister receiver
                            huaweiClass.unregisterReceiver();
                            //show error message to user
                            if(activity instanceof GeneralActionBarActivity) {
                                SerifulStelar.hideLoader(((GeneralActionBarActivity) activity).pd);
                            }
                            FragmentManager fm = ((FragmentActivity)activity).getSupportFragmentManager();
                            if(fm!=null){
                                ActionDialogFragment fragment = new ActionDialogFragment();
                                Bundle args = new Bundle();
                                args.putString("title", activity.getResources().getString(R.string.draga_utilizator));
                                args.putString("message", activity.getResources().getString(R.string.huawei_send_file_error) + " 1  (" +
                                        WearEngineErrorCode.getErrorMsgFromCode(resultCode) + " - " + resultCode + ")");
                                args.putString("buttonNeutralText", activity.getResources().getString(R.string.inchide));
                                args.putBoolean("cancelable", true);
                                fragment.setArguments(args);
                                fragment.show(fm, "HuaweiDialog");
                            }
                        }
                    }

                }

                @Override
                public void onMessageReceived(Message message) {

                }

                @Override
                public void pingResult(int resultCode) {

                }

                @Override
                public void sendProgressCallback(long progress, String url) {

                }
            });
        } catch (JSONException e) {
            if(Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG + " huaweiRequestDeviceInfo error " + e.getMessage());
        }
    }

    //----------------------------------
    // proccessMessage
    //----------------------------------
    private void proccessMessage(Message message) {
        // Only type 1 messages are parsed: their bytes become a String in the platform default
        // charset and are read as a JSON object with a type field. Type 2 messages are only logged
        // and other types are ignored. Unknown type values and malformed JSON are dropped without
        // any reply to the watch.
        if(Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG + " huaweiProccessMessage");
        if (message.getType() == 1) {
            String data = new String(message.getData());
            if(Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG + " onMessageReceived " + data);

            try {
                JSONObject jObject = new JSONObject(data);
                if (jObject.has("type")) {
                    switch (jObject.optString("type", "")) {
                        case "wakeup":
                            // Example: the first request got a non-207 result at 0 s, so the retry
                            // is due at 30 s. A wakeup at 5 s cancels that retry and sends the
                            // request at once, and because the flag is reset, a second wakeup does
                            // nothing.
                            if(waitForWakeUpApp){
                                waitForWakeUpApp = false;
                                huaweiHandler.removeCallbacks(huaweiRunnableRequestDeviceInfo);
                                requestDeviceInfo(1);
                            }
                            break;
                        case "device":
                            proccessMessageDeviceInfo(jObject);
                            break;
                        // The watch asks for one logo by id. sendLogo is given null callbacks
                        // here, and the end-of-session timer is pushed back a full 30 seconds on
                        // each request.
                        case "logo":
                            if(jObject.has("id")){
                                sendLogo(jObject.optString("id", ""), null);
                                huaweiHandler.removeCallbacks(huaweiRunnable);
                                huaweiHandler.postDelayed(huaweiRunnable,huaweiTimeToWait);
                            }
                            break;
                    }
                }
            } catch (JSONException e) {
                if(Constants.debug && Constants.debug_level >= 80) Log.d(Constants.debug_tag, TAG + " onMessageReceived JSONObject error " + e.getMessage());
            }
        }
        else if (message.getType() == 2) {
            if(Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG + " huaweiProccessMessage file");
        }
    }

    /**
     * Reads the screen description from the watch's device message. A missing width, height or
     * density becomes 0 and a missing shape becomes null, which makes sendListOfCards stop at its
     * first check. version defaults to 1 and is passed on, where it is only logged.
     */
    private void proccessMessageDeviceInfo(JSONObject jsonObject) {
        if(Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag,TAG + " huaweiProccessMessageDeviceInfo " + jsonObject.toString());
        int deviceWidth = jsonObject.has("width")?jsonObject.optInt("width", 0):0;
        int deviceHeight = jsonObject.has("height")?jsonObject.optInt("height", 0):0;
        int deviceDensity = jsonObject.has("density")?jsonObject.optInt("density", 0):0;
        String deviceShape = jsonObject.has("shape")?jsonObject.optString("shape"):null;
        int version =  jsonObject.has("version")?jsonObject.optInt("version",1):1;
        sendListOfCards(deviceWidth, deviceHeight, deviceDensity, deviceShape, version);
        if(Constants.debug && Constants.debug_level >= 80) Log.d(Constants.debug_tag, TAG + " proccessMessageDeviceInfo sendListOfCards done");
    }




    /**
     * Builds and sends the whole card set for one screen geometry. For each eligible card a
     * barcode image goes out, then its JSON file; after the loop come a cards_number message, each
     * distinct logo and the end file. Every file send uses the one shared callbacks object.
     */
    private void sendListOfCards(int deviceWidth, int deviceHeight, int deviceDensity, String deviceShape, int version){
        if(Constants.debug && Constants.debug_level >= 100) Log.d(Constants.debug_tag, TAG + " sendListOfCards deviceWidth " + deviceWidth + " deviceHeight "+ deviceHeight + " deviceDensity "+ deviceDensity + " deviceShape " + deviceShape + " version " + version);
        // Any missing screen value stops the sync here with only the loader hidden: no dialog is
        // shown and the receiver stays registered.
        if(deviceWidth == 0 || deviceHeight == 0 || deviceDensity == 0 || deviceShape == null || deviceShape.isEmpty() ){
            if(Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG + " sendListOfCards null ");
            if(activity instanceof GeneralActionBarActivity) {
                SerifulStelar.hideLoader(((GeneralActionBarActivity) activity).pd);
            }
            return;
        }
        // shared callback for every file sent to the wearable (barcodes, cards, logos, ends)
        HuaweiWearableCallbacks sendFileCallbacks = new HuaweiWearableCallbacks() {
            @Override
            public void successCalback() {

            }

            // Any failed file send ends the session: the receiver is unregistered, the loader
            // hidden and the send-file error dialog shown.
            @Override
            public void failCalback() {
                huaweiClass.unregisterReceiver();
                if(activity instanceof GeneralActionBarActivity) {
                    SerifulStelar.hideLoader(((GeneralActionBarActivity) activity).pd);
                }
                FragmentManager fm = ((FragmentActivity)activity).getSupportFragmentManager();
                if(fm!=null){
                    ActionDialogFragment fragment = new ActionDialogFragment();
                    Bundle args = new Bundle();
                    args.putString("title", activity.getResources().getString(R.string.draga_utilizator));
                    args.putString("message", activity.getResources().getString(R.string.huawei_send_file_error) + " (fail)");
                    args.putString("buttonNeutralText", activity.getResources().getString(R.string.inchide));
                    args.putBoolean("cancelable", true);
                    fragment.setArguments(args);
                    fragment.show(fm, "HuaweiDialog");
                }
            }

            @Override
            public void sendResultCallback(int resultCode) {
                if (resultCode == 207) {
                    // restart the timer that ends the communication
                    huaweiHandler.removeCallbacks(huaweiRunnable);
                    huaweiHandler.postDelayed(huaweiRunnable, huaweiTimeToWait);
                }
                else {
                    //unregister receiver
                    huaweiClass.unregisterReceiver();
                    //show error message to user
                    if(activity instanceof GeneralActionBarActivity) {
                        SerifulStelar.hideLoader(((GeneralActionBarActivity) activity).pd);
                    }
                    FragmentManager fm = ((FragmentActivity)activity).getSupportFragmentManager();
                    if(fm!=null){
                        ActionDialogFragment fragment = new ActionDialogFragment();
                        Bundle args = new Bundle();
                        args.putString("title", activity.getResources().getString(R.string.draga_utilizator));
                        // Any result other than 207 for a file ends the session in the same way,
                        // with " 2 " and the code's library text in the message.
                        args.putString("message", activity.getResources().getString(R.string.huawei_send_file_error) + " 2  (" +
                                WearEngineErrorCode.getErrorMsgFromCode(resultCode) + " - " + resultCode + ")");
                        args.putString("buttonNeutralText", activity.getResources().getString(R.string.inchide));
                        args.putBoolean("cancelable", true);
                        fragment.setArguments(args);
                        fragment.show(fm, "HuaweiDialog");
                    }
                }
            }

            @Override
            public void onMessageReceived(Message message) {

            }

            @Override
            public void pingResult(int resultCode) {

            }

            @Override
            public void sendProgressCallback(long progress, String url) {
                // the file was fully sent, delete the local copy
                if (progress >= 100 && !new File(url).delete() && Constants.debug && Constants.debug_level >= 100) {
                    Log.d(Constants.debug_tag, TAG + " sendListOfCards sendProgressCallback progress>=100 file delete error");
                }
            }
        };
        // Round screens take a square side from the square inscribed in a circle of diameter
        // minSide - 15. For minSide 454: (454 - 15)^2 / 2 = 96360.5, whose square root 310.4
        // floors to 310. Barcodes are then 310 wide and 310 high, and deviceHeight becomes 454.
        boolean twoColumns = false;
        int minSide = Math.min(deviceWidth, deviceHeight);
        int barcodeHeight;
        if (deviceShape.equalsIgnoreCase("circle")){
            deviceWidth = (int) Math.floor(Math.sqrt(Math.pow(minSide - 15, 2) / 2)) ;
            deviceHeight = minSide;
            barcodeHeight = deviceWidth;
        } else {

            // Other screens are put in landscape order. For width 320 and height 360 the values
            // swap to 360 by 320, twoColumns is set so each barcode is later turned 90 degrees,
            // and barcodeHeight becomes 320.
            if(deviceHeight> deviceWidth){
                twoColumns = true;
                int tempW = deviceHeight;
                deviceHeight = deviceWidth;
                deviceWidth = tempW;
            }
            barcodeHeight = deviceHeight;
        }

        // Create JSON for every card page, create and send the barcodes,
        // then send the cards count, the logos and the ends file
        logoIds = new ArrayList<>();
        // Both lists are rebuilt on each call, so sendLogo afterwards serves only logos of the
        // cards in this latest list.
        logoNames = new ArrayList<>();
        // Counts only cards whose JSON file is written and names those files card_1.txt,
        // card_2.txt and so on; the same count goes into the cards_number message and the end
        // file.
        int cardCount = 0;
        UserCardsTable userCardsTable = new UserCardsTable(activity.getApplicationContext());
        // The table is opened before the fetch and closed after the cursor loop; only the cards of
        // SerifulStelar.userId are read.
        userCardsTable.open();
        Cursor c = userCardsTable.fetchCards(SerifulStelar.userId);
        if(c != null) {

            if(Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG + " sendListOfCards c != null " );
            if (c.moveToFirst()) {
                if(Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG + " sendListOfCards c.moveToFirst() ");
                do {
                    // Only rows with status above 0 are considered. withBarcode starts true and is
                    // cleared by the supplier rule, by an absent barcode, or by an ANY encoding
                    // without a code id.
                    if(c.getInt(c.getColumnIndex("status")) > 0) {
                        boolean withBarcode = true;
                        int supplierID = c.getInt(c.getColumnIndex("supplier"));
                        if(supplierID > 0){
                            Supplier supplier = SerifulStelar.suppliers.get(supplierID);
                            if(supplier!=null){
                                // When the points column reaches the supplier's positive
                                // transformCardLimit, usesQRPoints becomes -1 and loyaltyInputType
                                // 0 on the Supplier object before the check below, so such a card
                                // keeps its barcode even if usesQRPoints was 2. Example: limit 10
                                // with 12 points applies; a limit of 0 never does.
                                if(supplier.transformCardLimit>0 && supplier.transformCardLimit<=c.getInt(c.getColumnIndex("points")))
                                {
                                    supplier.usesQRPoints=-1;
                                    supplier.loyaltyInputType=0;
                                }
                                if (supplier.usesQRPoints == 2) {
                                    withBarcode = false;
                                }
                            }
                        }
                        int id = c.getInt(c.getColumnIndex("id"));
                        if(Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG + " sendListOfCards id "+ id  );
                        String barcode = c.getString(c.getColumnIndex("barcode"));
                        // The stored barcode may be SQL NULL or the text null; both count as no
                        // barcode.
                        if(barcode == null || barcode.equalsIgnoreCase("null")){
                            withBarcode = false;
                        }
                        String encoding = c.getString(c.getColumnIndex("encoding"));
                        int has_barcode = c.getInt(c.getColumnIndex("has_barcode"));
                        // ANY is resolved to a concrete format from the barcode value when the row
                        // has a positive c_id; otherwise the card is skipped.
                        if (encoding.equals("ANY") && has_barcode == 1 ) {
                            int codeID = c.getInt(c.getColumnIndex("c_id"));
                            if(codeID > 0)
                                encoding = BarcodeFragmentNEW.getBarcodeFormat(barcode, activity.getApplicationContext());
                            else
                                withBarcode = false;
                        }
                        if(Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG + " sendListOfCards withBarcode " + withBarcode + " has_barcode " + has_barcode );
                        // Only rows that still have withBarcode true and has_barcode 1 are sent;
                        // every other row is skipped without changing cardCount.
                        if(withBarcode && has_barcode == 1) {
                            if(Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG + " sendListOfCards (withBarcode && has_barcode == 1 ) " );
                            // build the card description sent to the wearable
                            JSONObject jsonObjectLoyaltyCard = new JSONObject();
                            try {
                                jsonObjectLoyaltyCard.putOpt("id",  c.getInt(c.getColumnIndex("id")));
                                String name = c.getString(c.getColumnIndex("name"));
                                jsonObjectLoyaltyCard.putOpt("name", name);
                                jsonObjectLoyaltyCard.putOpt("code", barcode);

                                int cardColor=c.getInt(c.getColumnIndex("color"));
                                if(cardColor==0){
                                    cardColor = ImageUtils.getRandColor();
                                }
                                // The mask drops the alpha byte, so a color of 0xFF3366CC gives
                                // #3366CC. A stored 0 is replaced by a random color, so such a
                                // card can get a different background on each sync. Text is white
                                // on dark backgrounds and black otherwise.
                                jsonObjectLoyaltyCard.putOpt("background_color", String.format("#%06X", (0xFFFFFF & cardColor))) ;
                                if (Utils.isColorDark(cardColor))
                                    jsonObjectLoyaltyCard.putOpt("color", "#FFFFFF");
                                else
                                    jsonObjectLoyaltyCard.putOpt("color", "#000000");
                                String logoId;
                                // The logo id comes from logo_id when that column exists and is
                                // non-empty, and otherwise from s_logo_url. Empty values and the
                                // text null add no logo_id field. A repeated id is kept once,
                                // paired with the name of the first card that used it.
                                if(c.getColumnIndex("logo_id")>=0 && c.getString(c.getColumnIndex("logo_id"))!=null && !c.getString(c.getColumnIndex("logo_id")).isEmpty())
                                    logoId = c.getString(c.getColumnIndex("logo_id"));
                                else
                                    logoId = c.getString(c.getColumnIndex("s_logo_url"));
                                if(logoId !=null && !logoId.equalsIgnoreCase("null") && !logoId.isEmpty()) {
                                    jsonObjectLoyaltyCard.putOpt("logo_id", logoId);
                                    if (!logoIds.contains(logoId)){
                                        logoIds.add(logoId);
                                        logoNames.add(name);
                                    }

                                }

                                // create the barcode image and send it to the wearable
                                try {
                                    // On round screens the size is chosen per card. The format is
                                    // read from the encoding name first, then through
                                    // server2localBarcodeFormat; a format still unknown is sized
                                    // like a linear code.
                                    if (deviceShape.equalsIgnoreCase("circle")) {
                                        BarcodeFormat format;
                                        try {
                                            format = BarcodeFormat.valueOf(encoding);
                                        } catch (Exception e) {
                                            try {
                                                format = BarcodeFormat.valueOf(ActivityChooseBarcode.server2localBarcodeFormat(barcode, encoding));
                                            } catch (IllegalArgumentException e1) {
                                                format = null;
                                            }
                                        }
                                        // QR codes use the inscribed square, 310 by 310 when
                                        // deviceHeight is 454. Other formats use deviceHeight - 10
                                        // for the width and minSide / 4 for the height, so 444 by
                                        // 113 with integer division.
                                        if (BarcodeFormat.QR_CODE.equals(format)) {
                                            deviceWidth = (int) Math.floor(Math.sqrt(Math.pow(deviceHeight - 15, 2) / 2));
                                            barcodeHeight = deviceWidth;
                                        } else {
                                            deviceWidth = deviceHeight - 10;
                                            barcodeHeight = minSide / 4;
                                        }
                                    }
                                    Bitmap barcodeBitmap = AppDelegate.encodeAsBitmap(barcode, encoding, deviceWidth, barcodeHeight, true);
                                    // An encoding with no known format gives no image; the card
                                    // is then sent without one.
                                    if (barcodeBitmap == null) {
                                        throw new WriterException("no barcode format for " + encoding);
                                    }
                                    Bitmap rotatedBitmap = null;
                                    // The turned copy replaces barcodeBitmap, so barcode_width and
                                    // barcode_height are recorded after the turn: an image 360
                                    // wide and 320 high is recorded as 320 wide and 360 high.
                                    if (twoColumns) {
                                        Matrix matrix = new Matrix();
                                        matrix.postRotate(90f);
                                        rotatedBitmap = Bitmap.createBitmap(barcodeBitmap, 0, 0, barcodeBitmap.getWidth(), barcodeBitmap.getHeight(), matrix, true);
                                        barcodeBitmap = rotatedBitmap;
                                    }
                                    if(Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG + " bitmap dimensions width " + barcodeBitmap.getWidth() + " height " + barcodeBitmap.getHeight());
                                    jsonObjectLoyaltyCard.putOpt("barcode_width", barcodeBitmap.getWidth());
                                    jsonObjectLoyaltyCard.putOpt("barcode_height", barcodeBitmap.getHeight());
                                    try {
                                        // The barcode file is named by card id and written at JPEG
                                        // quality 100. An existing copy is deleted first; a failed
                                        // delete is only logged, and the stream then writes over
                                        // the file anyway.
                                        String barcodeFileName = "barcode_" + id + ".jpg";
                                        File barcodeFile = new File(activity.getApplicationContext().getFilesDir(), barcodeFileName);
                                        if (barcodeFile.exists() && !barcodeFile.delete() && Constants.debug && Constants.debug_level >= 90) {
                                            Log.d(Constants.debug_tag, TAG + " createFileListOfCards sendFileToWearableFile " + barcodeFileName + " can not be deleted ");
                                        }
                                        FileOutputStream outputStream = new FileOutputStream(barcodeFile);
                                        barcodeBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                                        outputStream.flush();
                                        outputStream.close();
                                        if (Constants.debug && Constants.debug_level >= 90) {
                                            Log.d(Constants.debug_tag, TAG + " createFileListOfCards sendFileToWearableFile " + barcodeFileName + " size " + barcodeFile.length());
                                        }
                                        this.huaweiClass.sendFileToWearableFile(barcodeFile, sendFileCallbacks);
                                    } catch (IOException e) {
                                        if(Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG + " sendBarcodes error " + e.getMessage());
                                    }
                                    // Recycling right after the send call works because
                                    // sendFileToWearableFile receives the File, not the bitmap. An
                                    // IOException above is caught before these lines, so the
                                    // bitmaps are freed in that case too.
                                    if (rotatedBitmap != null) {
                                        rotatedBitmap.recycle();
                                    }
                                    barcodeBitmap.recycle();
                                } catch (WriterException e) {
                                    // A WriterException, including the one thrown for a null
                                    // bitmap, skips only the image; the card JSON below then has
                                    // no barcode_width or barcode_height.
                                    if(Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG + " sendListOfCards sendBarcodes error " + e.getMessage());
                                }

                                // send card json to wearable
                                cardCount++;
                                // The JSON is written as one line to card_N.txt in the app files
                                // directory, where N is the running count rather than the card id.
                                String fileName = "card_" + cardCount + ".txt";
                                File file = new File(activity.getApplicationContext().getFilesDir(), fileName);
                                try {
                                    FileWriter fileWriter = new FileWriter(file);
                                    BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                                    bufferedWriter.write(jsonObjectLoyaltyCard.toString());
                                    bufferedWriter.close();
                                    // send file to wearable
                                    this.huaweiClass.sendFileToWearableFile(file, sendFileCallbacks);
                                } catch (IOException e) {
                                    if(Constants.debug && Constants.debug_level >= 50) Log.d(Constants.debug_tag,TAG + " sendListOfCards write card file error " + e.getMessage());
                                    // A failed card file write ends the whole sync: the cursor is
                                    // closed and the loader hidden, and the table close, the count
                                    // message, the logos and the end file are all skipped.
                                    c.close();
                                    if(activity instanceof GeneralActionBarActivity) {
                                        SerifulStelar.hideLoader(((GeneralActionBarActivity) activity).pd);
                                    }
                                    return;
                                }

                            } catch (JSONException e) {
                                // A JSONException while filling the card object skips the rest of
                                // that card, and cardCount is not incremented for it.
                                if(Constants.debug && Constants.debug_level >= 50) Log.d(Constants.debug_tag,TAG + " sendListOfCards create list error " + e.getMessage());
                            }
                        }
                    }
                } while (c.moveToNext());
            }
            // The cursor is closed here when the loop completes, and also before the early return
            // above.
            c.close();
        }
        userCardsTable.close();

        // send cards count to wearable
        try {
            JSONObject jsonObjectLoyaltyCard = new JSONObject();
            jsonObjectLoyaltyCard.put("type", "cards_number");
            jsonObjectLoyaltyCard.put("number", cardCount);
            // Sent with null callbacks once the loop has started every card send, so the watch
            // gets the count before the logos and the end file.
            this.huaweiClass.sendMessageToWearable(jsonObjectLoyaltyCard.toString(), null);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // send logo files to wearable
        if (!logoIds.isEmpty()){
            for(String logoId : logoIds) {
                sendLogo(logoId, sendFileCallbacks);
            }
        }
         //send file ends
        String fileName = "ends.txt";
        // ends.txt is written to the activity's files directory and sent last. It uses the same
        // shared callbacks, so a 207 result for it restarts the end-of-session timer once more.
        File file = new File(activity.getFilesDir(), fileName);
        // write the number of cards (as a single char) to ends.txt
        try {
            FileWriter fileWriter = new FileWriter(file);
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write(cardCount);
            bufferedWriter.close();
            this.huaweiClass.sendFileToWearableFile(file, sendFileCallbacks);
        } catch (IOException e) {
            if(Constants.debug && Constants.debug_level >= 50) Log.d(Constants.debug_tag,TAG + " sendListOfCards write card file error " + e.getMessage());
            // A write failure here only logs and returns, leaving the loader shown and the
            // receiver registered.
            return;
        }

    }

    /**
     * Sends one logo file. The id must be non-empty and listed in logoIds from the latest
     * sendListOfCards call, otherwise nothing happens. A cached logo_<id>.jpg in the app files
     * directory is sent as is; otherwise the image is downloaded, saved there and then sent. The
     * callbacks are null when the watch requested the logo itself.
     */
    private void sendLogo(String logoId, HuaweiWearableCallbacks huaweiWearableCallbacks) {
        if(Constants.debug && Constants.debug_level >= 100) Log.d(Constants.debug_tag, TAG + " sendLogo " + logoId );
        if (logoId.isEmpty()) {
            return;
        }
        if (!logoIds.contains(logoId)) {
            return;
        }
        int index = logoIds.indexOf(logoId);
        String fileName = "logo_" + logoId + ".jpg";
        File file = new File(activity.getApplicationContext().getFilesDir(), fileName);
        if (file.exists()) {
            if(Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG + " sendLogo file exists" );
            this.huaweiClass.sendFileToWearableFile(file, huaweiWearableCallbacks);
        }
        else {
            if(Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG + " sendLogo file not found" );
            // The request address is built from the logo id with fixed size parts, then passed
            // through SerifulStelar.getPictureBasedOnOldUrlOrName together with the card name
            // stored at the same index in logoNames.
            String logoURL = "http://images.example/" + logoId + "/454/454/1/80";
            logoURL = SerifulStelar.getPictureBasedOnOldUrlOrName(logoURL,logoNames.get(index));
            if(Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG + " sendLogo file not found " + logoURL);
            // Volley delivers onResponse on the main thread, and maxWidth and maxHeight of 0 keep
            // the decoded image at its full size. A download error only writes a log line, so the
            // watch gets no file for that id.
            ImageRequest request = new ImageRequest(logoURL, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {
                    if(Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG + " sendLogo file not found ImageRequest response" );
                    try {
                        FileOutputStream outputStream = new FileOutputStream(file);
                        response.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                        outputStream.flush();
                        outputStream.close();
                        huaweiClass.sendFileToWearableFile(file, huaweiWearableCallbacks);
                    } catch (IOException e) {
                        if(Constants.debug && Constants.debug_level >= 80) Log.d(Constants.debug_tag, TAG + " sendLogo write file error " + e.getMessage());
                    }
                }
            }, 0, 0, ImageView.ScaleType.CENTER, null, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if(Constants.debug && Constants.debug_level >= 90) Log.d(Constants.debug_tag, TAG + " sendLogo file not found ImageRequest error " + error.getMessage());
                }
            });

            // The queue to get the logo
            getRQueue().add(request);
        }

    }
}
