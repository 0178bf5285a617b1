/*
 * Keeps the device's Firebase Cloud Messaging token registered and turns incoming data messages
 * into notifications. A new token is handed to AsyncPushMaster, which on its own thread saves it
 * in the user table for SerifulStelar.userId and then updates the push subscriber with it. An
 * incoming message has its data map copied into a JSON object, and that object's "body" value is
 * parsed as JSON and passed to Utils.showNotification.
 */
package ro.daldalio.virtualcard;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.virtualcard.database.UserTable;
import ro.daldalio.virtualcard.utils.PushMaster;
import ro.daldalio.virtualcard.utils.Utils;

public class MyFirebaseInstanceIDService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        //send it to server to integrate into user row
        new AsyncPushMaster().execute(token);

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d("zzzz", "onMessageReceived: " + remoteMessage);
        Log.d("zzzz", "onMessageReceived: " + remoteMessage.getData());

        // Each data entry is copied separately, so a key whose put fails is logged and skipped
        // while the rest still go in.
        JSONObject json = new JSONObject();
        Map<String, String> data = remoteMessage.getData();
        for (String key : data.keySet()) {
            try {
                json.put(key, data.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            // The "body" value must itself be JSON text for an object; if it is missing or cannot
            // be parsed, the exception is logged and no notification is shown.
            String body = json.getString("body");
            Utils.showNotification(MyFirebaseInstanceIDService.this, new JSONObject(body));

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }



    public class AsyncPushMaster {

        private void startBackground(String token) {
            // Every execute call starts a new plain thread, so the database write and the
            // subscriber update stay off the main thread, and nothing reports back when they
            // finish.
            new Thread(new Runnable() {
                public void run() {

                    doInBackground(token);
                }
            }).start();
        }

        public void execute(String token) {
            startBackground(token);
        }

        public void doInBackground(String token) {

            UserTable ut = new UserTable(MyFirebaseInstanceIDService.this);
            // The table is opened before the token is written; the same token then goes to
            // PushMaster with a one-entry category list.
            ut.open();
            ut.setPushNotificationsCode(SerifulStelar.userId, token);
            PushMaster pushMaster = new PushMaster(MyFirebaseInstanceIDService.this);
            ArrayList<String> pushCategories = new ArrayList<String>();
            pushCategories.add("50f813de230f836f19000006");
            pushMaster.updateSubscriber(token, pushCategories, "YOUR_PUSH_APP_ID");
            return;
        }
    }
}
