/*
 * Downloads terms-and-conditions texts from a web service in the background, storing each
 * language's text in a private file and its version in shared preferences. doWork builds the URL
 * from the optional "lang" input and blocks on a Volley future for up to two minutes. It then
 * writes one file and one "termsandconds<lang>" preference for each entry of response.terms. After
 * a server error, a failed file save or a request exception, restoreBundledTerms refills missing
 * per-language files from raw resources and resets their versions. Interrupts and timeouts ask
 * WorkManager to retry, while the other errors end in failure.
 */
package ro.daldalio.virtualcard.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.utils.Constants;
import ro.daldalio.virtualcard.utils.Utils;
import ro.daldalio.virtualcard.utils.VolleySingleton;

public class TermsAndCondWorker extends Worker {


    private static String TAG = "TermsAndCondWorker";
    private Context mContext;

    public TermsAndCondWorker(
            Context context,
            WorkerParameters params) {
        super(context, params);
        if(Constants.debug && Constants.debug_level >= 100){
            Log.d(Constants.debug_tag, getClass().getSimpleName() + " " + "TermsAndCondWorker");

        }
        // Kept for the preference and file access done in both doWork and restoreBundledTerms.
        mContext = context;
        // Initialized here so the Crashlytics calls in restoreBundledTerms have a Firebase app to
        // report to.
        FirebaseApp.initializeApp(context);
    }

    @Override

    public Result doWork() {
        if(Constants.debug && Constants.debug_level >= 100){
            Log.d(Constants.debug_tag, getClass().getSimpleName() + " " + "doWork");

        }
        // Same "prefsFile" store that restoreBundledTerms writes, so both paths update the same
        // version keys.
        SharedPreferences prefs = mContext.getSharedPreferences("prefsFile", Context.MODE_PRIVATE);
        String lang = getInputData().getString("lang");

        String url = Constants.WS_APP_TERMS_AND_COND;
        // The language is appended as an extra query parameter, e.g. "en" gives url + "&lang=en";
        // a null or empty input sends the URL unchanged.
        if(lang!= null && !lang.isEmpty()){
            url+="&lang="+lang;
        }
        // The future serves as both success and error listener, so this worker thread can wait
        // synchronously for the result instead of using callbacks.
        RequestFuture<JSONObject> futureRequest = RequestFuture.newFuture();
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, new JSONObject(), futureRequest, futureRequest);
        VolleySingleton.getmInstance(getApplicationContext()).addToRequestQueue(jsonRequest);
        try {
            // Bounded wait of two minutes; Volley errors arrive here wrapped in
            // ExecutionException.
            JSONObject response = futureRequest.get(2, TimeUnit.MINUTES);
            JSONObject jsonObjectRoot = response.optJSONObject("response");
            JSONObject error = response.optJSONObject("error");
            // A server "error" object wins even when a "response" object is also present.
            if(error != null){
                if(Constants.debug && Constants.debug_level >= 1){
                    Log.d(Constants.debug_tag, getClass().getSimpleName() + " " + "doWork error server: " + error.optString("message", "-") + "(" + error.optString("code") + ")");
                }
                restoreBundledTerms();
                return Result.failure();
            }
            // A missing "response" or "terms" saves nothing and still counts as success.
            if(jsonObjectRoot != null){
                JSONArray terms = jsonObjectRoot.optJSONArray("terms");
                if(terms != null){
                    SharedPreferences.Editor editor = prefs.edit();
                    for (int row = 0; row < terms.length(); row++) {
                        JSONObject term = terms.optJSONObject(row);
                        if(term != null){
                            // The file name uses the lowercased language, e.g. "EN" becomes
                            // "termsen.txt", matching the "terms"+lang+".txt" names
                            // restoreBundledTerms checks. A failed save returns before
                            // editor.apply, so versions from earlier entries are not committed
                            // even though their files were written.
                            if(!Utils.savePrivateFile(mContext, "terms"+term.optString("lang").toLowerCase()+".txt", term.optString("content"))){
                                restoreBundledTerms();
                                return Result.failure();
                            }
                            // The version is stored under the same lowercased language as the
                            // file, so each version key pairs with its text file.
                            editor.putString("termsandconds"+ term.optString("lang").toLowerCase(), term.optString("version"));

                        }
                    }
                    // One apply commits all entries' versions together.
                    editor.apply();
                }
            }
            return Result.success();
        } catch (InterruptedException e) {
            if(Constants.debug && Constants.debug_level >= 1){
                Log.d(Constants.debug_tag, getClass().getSimpleName() + " " + "doWork error InterruptedException: " + e.getMessage());
            }
            restoreBundledTerms();
            // An interrupted wait is treated as transient, so WorkManager schedules another
            // attempt.
            return Result.retry();
        } catch (ExecutionException e) {
            if(Constants.debug && Constants.debug_level >= 1){
                Log.d(Constants.debug_tag, getClass().getSimpleName() + " " + "doWork error ExecutionException: " + e.getMessage());
            }
            restoreBundledTerms();
            // Network or parse errors from Volley end the work without a retry.
            return Result.failure();
        } catch (TimeoutException e) {
            if(Constants.debug && Constants.debug_level >= 1){
                Log.d(Constants.debug_tag, getClass().getSimpleName() + " " + "doWork error TimeoutException: " + e.getMessage());
            }
            restoreBundledTerms();
            // Timeouts are treated as transient and retried.
            return Result.retry();
        }
    }

    /**
     * For each language in languages_list, a missing private terms file is recreated from the raw
     * resource of the same base name and its version preference is reset. Languages whose file
     * already exists keep both their file and their version.
     */
    private void restoreBundledTerms() {
        if (Constants.debug && Constants.debug_level >= 100) {
            Log.d(Constants.debug_tag, getClass().getSimpleName() + " " + "restoreBundledTerms");
        }

        SharedPreferences prefs = mContext.getSharedPreferences("prefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        String[] array = mContext.getResources().getStringArray(R.array.languages_list);
        JSONObject defaultVersions = null;
        try {
            // If the bundled JSON fails to parse, defaultVersions stays null and every restored
            // language falls back to the localized default string.
            defaultVersions = new JSONObject(mContext.getResources().getString(R.string.user_accepted_terms_version_json_default));
        } catch (JSONException e) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            if (Constants.debug && Constants.debug_level >= 1) {
                Log.d(Constants.debug_tag, getClass().getSimpleName() + " " + "restoreBundledTerms error JSONException: " + e.getMessage());
                // The raw JSON is attached as a custom key only in debug builds, while the
                // exception itself is always recorded.
                crashlytics.setCustomKey("json", mContext.getResources().getString(R.string.user_accepted_terms_version_json_default));
            }
            crashlytics.recordException(e);
        }
        if (array.length > 0) {
            for (String lang : array) {
                String filename = "terms" + lang + ".txt";
                try {
                    // Opening and closing the file only probes whether it exists;
                    // FileNotFoundException is what triggers the restore.
                    FileInputStream fis = mContext.openFileInput(filename);
                    fis.close();
                } catch (FileNotFoundException e) {
                    try {
                        // The raw resource must be named "terms"+lang, the file name without
                        // ".txt".
                        InputStream inputStream = mContext.getResources().openRawResource(mContext.getResources().getIdentifier("terms" + lang,
                                "raw", mContext.getPackageName()));
                        FileOutputStream outputStream;
                        outputStream = mContext.openFileOutput(filename, Context.MODE_PRIVATE);
                        byte[] byteArray = new byte[1024];
                        int i;
                        // Copies in 1 KB chunks until read reports no more bytes.
                        while ((i = inputStream.read(byteArray)) > 0) {
                            outputStream.write(byteArray, 0, i);
                        }
                        inputStream.close();
                        outputStream.close();
                    } catch (FileNotFoundException fileEx) {
                        if (Constants.debug && Constants.debug_level >= 1) {
                            Log.d(Constants.debug_tag, getClass().getSimpleName() + " " + "restoreBundledTerms error FileNotFoundException: " + fileEx.getMessage());
                        }
                        FirebaseCrashlytics.getInstance().recordException(fileEx);
                    } catch (IOException ioe) {
                        if (Constants.debug && Constants.debug_level >= 1) {
                            Log.d(Constants.debug_tag, getClass().getSimpleName() + " " + "restoreBundledTerms error IOException 1: " + ioe.getMessage());
                        }
                        FirebaseCrashlytics.getInstance().recordException(ioe);
                    }
                    // Runs after the copy attempt whether or not it succeeded. It prefers the
                    // language's entry in the bundled JSON, e.g. {"en":"3"} stores "3" under
                    // "termsandconds" + "en".
                    if (defaultVersions != null && defaultVersions.has(lang)) {
                        editor.putString("termsandconds" + lang, defaultVersions.optString(lang));
                    } else {
                        // Fallback: the default version string resolved in that language's own
                        // locale.
                        editor.putString("termsandconds" + lang, Utils.getLocaleStringResource(new Locale(lang), R.string.termeni_si_conditii_versiune_default, mContext));
                    }
                } catch (IOException e1) {
                    if (Constants.debug && Constants.debug_level >= 1) {
                        Log.d(Constants.debug_tag, getClass().getSimpleName() + " " + "restoreBundledTerms error IOException 2: " + e1.getMessage());
                    }
                    FirebaseCrashlytics.getInstance().recordException(e1);
                }
            }
        }
        // One apply commits the reset versions for all restored languages.
        editor.apply();
    }

}
