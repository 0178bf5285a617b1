/*
 * Background job that uploads logged banner interactions and downloads the current banner set in
 * one POST. doWork reads pending statistics from BannerActionsLogTable and sends them with the
 * login token, language and last server sync time, then blocks on the Volley future for the reply.
 * On a content reply it writes the banners into BannersTable, removes the statistics that were
 * sent, and stores the server's last_update in the prefsFile preferences. The next run reads that
 * stored time back when no time is passed as input.
 */
package ro.daldalio.virtualcard.sync;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.database.BannerActionsLogTable;
import ro.daldalio.virtualcard.database.BannersTable;
import ro.daldalio.virtualcard.utils.Constants;
import ro.daldalio.virtualcard.utils.VolleySingleton;

public class BannerWorker extends Worker {

    private static String TAG = "BannerWorker";
    private Context mContext;

    public BannerWorker(@NonNull Context context,
                        @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        mContext = context;
        FirebaseApp.initializeApp(context);
    }


    @NonNull
    @Override
    public Result doWork() {

        // a valid login token is required before syncing
        if(SerifulStelar.token == null || ( SerifulStelar.token != null && (SerifulStelar.token.isEmpty() || SerifulStelar.token.equals ("null") ) )  ) {
            // Without a usable token the job is rescheduled by WorkManager rather than failed; the
            // literal string "null" counts as missing too.
            return Result.retry();
        }

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

        // -1 marks that the caller passed no sync time in the input data.
        long lastServerTime= getInputData().getLong("lastBannerServerSync",-1);

        // fall back to the stored sync time when none was passed in
        SharedPreferences prefs = mContext.getSharedPreferences("prefsFile", Context.MODE_PRIVATE);
        if(lastServerTime==-1) {
            // A device that has never synced therefore sends last_update "0".
            lastServerTime = prefs.getLong("lastBannerServerSync", 0);
        }


        BannerActionsLogTable bannerActionsLogTable = new BannerActionsLogTable(mContext);
        bannerActionsLogTable.open();

        JSONObject postBody = new JSONObject();
        JSONObject stats;


        stats = bannerActionsLogTable.getInfosForSync();
        // The table is closed during the network call and reopened later only to delete the
        // statistics that were sent.
        bannerActionsLogTable.close();



        try {
            postBody.put("token",SerifulStelar.token);
            postBody.put("lang",SerifulStelar.lang);
            postBody.put("last_update",lastServerTime+"");
            // putOpt leaves the key out when the stats object has no "stats" entry.
            postBody.putOpt("statistics",stats.optJSONObject("stats"));

        } catch (JSONException e) {
            crashlytics.recordException(e);
        }

        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        JsonObjectRequest lastLogRequest = new JsonObjectRequest(Request.Method.POST, Constants.WS_BANNERS, postBody, future, future);

        VolleySingleton.getmInstance(getApplicationContext()).addToRequestQueue(lastLogRequest);



        try {

            // RequestFuture is both the success and error listener of the request, so this call
            // blocks the worker thread for up to two minutes; a Volley error surfaces as
            // ExecutionException.
            JSONObject response = future.get(2, TimeUnit.MINUTES);


            JSONObject serviceResponse = response.optJSONObject("content");
            JSONObject error = response.optJSONObject("error");

            if (error != null) {
                crashlytics.log(TAG + ": " + error.optString("message", "-") + "(" + error.optString("code") + ")");
                return Result.failure();
            }

            // A reply with neither content nor error falls through to success without touching the
            // database or the stored time.
            if (serviceResponse != null) {



                JSONArray jsArray = serviceResponse.optJSONArray("banners");

                boolean dbRezult = true;
                if(jsArray !=null && jsArray.length()>0) {
                    BannersTable bannersTable = new BannersTable(mContext);
                    bannersTable.open();
                    dbRezult = bannersTable.updateOrInsertAll(jsArray);

                    bannersTable.close();
                }

                bannerActionsLogTable.open();
                // The statistics are deleted whatever the banner write returned, using the last_id
                // read together with the uploaded statistics.
                bannerActionsLogTable.deleteStats(stats.optInt("last_id"));
                bannerActionsLogTable.close();

                if(!dbRezult) return Result.failure();

                SharedPreferences.Editor editor = prefs.edit();
                // The saved time only advances after a successful banner write, so after a failed
                // write the next run sends the old time again.
                editor.putLong("lastBannerServerSync", serviceResponse.optLong("last_update", 0));
                editor.apply();

            }

        } catch (InterruptedException | TimeoutException e) {
            crashlytics.recordException(e);
            // Interruptions and timeouts are retried; a failed request itself (ExecutionException)
            // ends the job as failed.
            return Result.retry();
        } catch (ExecutionException e) {
            crashlytics.recordException(e);
            return Result.failure();
        }


        // Indicate whether the work finished successfully with the Result
        return Result.success();
    }
}
