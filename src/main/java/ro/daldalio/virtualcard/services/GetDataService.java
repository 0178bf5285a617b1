package ro.daldalio.virtualcard.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

import ro.daldalio.virtualcard.utils.AppDelegate;
import ro.daldalio.virtualcard.utils.Constants;
import ro.daldalio.virtualcard.utils.WebService;

/**
 * Calls a web-service URL off the UI thread and hands the reply back as a local broadcast whose
 * action is the request's cmd. Extras: "cmd", "message" (the reply, "" when there is none),
 * "caller" (the simple class name of the requesting context) and "result" (100 when offline).
 */
public class GetDataService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_NO_INTERNET = 100;

    public static void getUrlContents(final String cmd, final String url, final String postData, Context context) {
        final Context appContext = context.getApplicationContext();
        final String caller = context.getClass().getSimpleName();
        if (!AppDelegate.checkInternetConnection(appContext)) {
            sendResult(appContext, cmd, "", caller, RESULT_NO_INTERNET);
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                String response = getContents(url, postData);
                sendResult(appContext, cmd, response == null ? "" : response, caller, RESULT_OK);
            }
        }).start();
    }

    /**
     * Blocking call. The top-level keys of postData (a JSON object such as {"JSONdata":{...}})
     * become form fields; any other postData is sent as the field JSONdata. Returns null on
     * failure.
     */
    public static String getContents(String url, String postData) {
        ArrayList<NameValuePair> params = null;
        if (postData != null) {
            params = new ArrayList<NameValuePair>();
            try {
                JSONObject data = new JSONObject(postData);
                Iterator<String> keys = data.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    params.add(new BasicNameValuePair(key, data.get(key).toString()));
                }
            } catch (JSONException e) {
                params.add(new BasicNameValuePair("JSONdata", postData));
            }
        }
        if (Constants.debug && Constants.debug_level >= 90) {
            Log.d(Constants.debug_tag, "GetDataService " + url);
        }
        WebService ws = new WebService(url, params);
        ws.invokeService();
        return ws.getResponseString();
    }

    private static void sendResult(Context context, String cmd, String message, String caller, int result) {
        Intent intent = new Intent(cmd);
        intent.putExtra("cmd", cmd);
        intent.putExtra("message", message);
        intent.putExtra("caller", caller);
        intent.putExtra("result", result);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
