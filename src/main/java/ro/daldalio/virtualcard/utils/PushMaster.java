/*
 * Registers this device for push delivery with a JSON-RPC 2.0 web service. updateSubscriber builds
 * an "updateSubscriber" request from the push token, the notification type ids and the application
 * id. It adds the device id, app version, SDK level and time zone from the getters, then posts the
 * request synchronously with HttpURLConnection. On Android that blocking call has to run off the
 * main thread. Network failures are printed and not reported to the caller.
 */
package ro.daldalio.virtualcard.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import ro.daldalio.virtualcard.SerifulStelar;

public class PushMaster {
    /**
     * Source of the content resolver and package manager used by the getters.
     */
    Context context;
    public PushMaster(Context context)
    {
        this.context=context;
    }
    public  void updateSubscriber(String token,ArrayList<String> cmdList,String applicationId) {

        String outputPayload=buildJSON(token,cmdList,applicationId);
        sendToWS(outputPayload);
    }

    public void sendToWS(String json)
    {
        URL url = null;
        try {
            // The session token is added with "&", so the base address is expected to already
            // carry a query string.
            url = new URL(Constants.PN_WEBSERVICE+"&token="+ SerifulStelar.token);

            OutputStream output = null;

            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
            BufferedReader in = null;
            try {
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setUseCaches(false);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            // The body is encoded once so Content-Length matches the bytes actually written. For
            // example, "é" counts as 2 bytes.
            byte[] body = json.getBytes("UTF-8");
            String contentLength = Integer.toString(body.length);
            urlConnection.setRequestProperty("Content-Length", contentLength);
            urlConnection.setRequestMethod("POST");
            output = urlConnection.getOutputStream();
            output.write(body);
            in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
            String l = "";
            String responseString = "";
            while ((l = in.readLine()) != null) {
                responseString =responseString + l;
            }
            } finally {
                if(output != null) {
                    output.close();
                }
                if(in != null) {
                    in.close();
                }
                urlConnection.disconnect();
            }

        } catch (UnsupportedEncodingException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getPhoneID()
    {
        // The platform's per-device ANDROID_ID is sent as the phoneId.
        String android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        return android_id;
    }

    public String getAppVersion()
    {

        String version;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version =pInfo.versionName;

        } catch (Exception e) {
            // Used when the package lookup throws.
            version = "Not Found";
        }
        return version;
    }

    public String getOSVersion()
    {
        // The API level as text, for example "30".
        return ""+Build.VERSION.SDK_INT;
    }

    public String getTimeZone()
    {
        // Short, standard-time display name of the default zone. Its form depends on the zone and
        // locale.
        return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
    }

    /**
     * Produces {"jsonrpc":"2.0","id":1,"method":"updateSubscriber","params":{applicationId,
     * phoneId, osType, notificationTypesIds, "params":{vendorToken, notificationMethod, appInfo,
     * osInfo}}}, or null if any step throws.
     */
    private String buildJSON(String token,ArrayList<String> cmdList,String applicationId) {
        String outputPayload = null;
        try {
            JSONObject serviceArgs = new JSONObject();
            serviceArgs.put("jsonrpc", "2.0");
            serviceArgs.put("id" , 1);
            serviceArgs.put("method" , "updateSubscriber");

            JSONObject params = new JSONObject();
            params.put("applicationId" , applicationId);
            params.put("phoneId" , getPhoneID());
            params.put("osType" , "huawei");

            JSONArray notifications = new JSONArray();
            // Each id becomes {"_id":id,"params":""}, and an empty list sends an empty array.
            Iterator iter = cmdList.iterator();
            String cmdId="";
            while (iter.hasNext()) {
                cmdId = (String)iter.next();
                JSONObject notification = new JSONObject();
                notification.put("_id" , cmdId);
                notification.put("params" , "");
                notifications.put(notification);
            }

            params.put("notificationTypesIds" , notifications);

            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("vendorToken" , token);
            deviceInfo.put("notificationMethod" , "push");

            JSONObject appInfo = new JSONObject();
            appInfo.put("appVersion" , getAppVersion());
            JSONObject osInfo = new JSONObject();
            osInfo.put("osVersion" , getOSVersion());
            osInfo.put("timeZone" , getTimeZone());


            deviceInfo.put("appInfo" , appInfo);
            deviceInfo.put("osInfo" , osInfo);

            params.put("params" , deviceInfo);
            serviceArgs.put("params" , params);

            outputPayload = serviceArgs.toString();
            return outputPayload;
        } catch(Exception e) {

        }

        return null;
    }

}
