/*
 * Background job that downloads the privacy policy texts and their versions for each language and
 * keeps local copies in private storage. doWork sends a GET, optionally narrowed by the "lang"
 * input, and waits on the Volley future. For every entry of the reply's privacy array it writes
 * the content to a privacypolicy<lang>.txt file and stores the version under a matching key in the
 * prefsFile preferences. Whenever the request or a file save fails, restoreBundledPrivacyPolicies
 * copies the policies packaged as raw resources into storage for any language that still has no
 * file, before the job returns failure or retry.
 */
package ro.daldalio.virtualcard.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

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

public class PrivacyPolicyWorker extends Worker {

    private static String TAG = "PrivacyPolicyWorker";
    private Context mContext;

    public PrivacyPolicyWorker(@NonNull Context context,
                               @NonNull WorkerParameters workerParams) {

        super(context, workerParams);

        // Debug logs here and below are emitted only when Constants.debug is on and debug_level
        // reaches the given threshold.
        if(Constants.debug && Constants.debug_level>=100) Log.d(Constants.debug_tag, this.getClass().getSimpleName()+" PrivacyPolicyWorker");


        mContext = context;
        FirebaseApp.initializeApp(context);
    }

    @NonNull
    @Override
    public Result doWork() {
        if(Constants.debug && Constants.debug_level>=100) Log.d(Constants.debug_tag, this.getClass().getSimpleName()+" doWork");

        Context context = mContext;

        SharedPreferences prefs = context.getSharedPreferences("prefsFile", Context.MODE_PRIVATE);

        String lang= getInputData().getString("lang");

        String url = Constants.WS_APP_PRIVACY;

        // An empty or missing lang leaves the URL unchanged; "en" would append "&lang=en".
        if(lang!=null && !lang.isEmpty()) url += "&lang="+lang;


        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        // RequestFuture acts as both listeners, so the get below blocks this worker thread for up
        // to two minutes; Volley errors arrive as ExecutionException.
        JsonObjectRequest checkRequest = new JsonObjectRequest(Request.Method.GET, url, new JSONObject(), future, future);

        VolleySingleton.getmInstance(getApplicationContext()).addToRequestQueue(checkRequest);

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

        try {
            JSONObject result = future.get(2, TimeUnit.MINUTES);

            JSONObject response = result.optJSONObject("response");
            JSONObject error = result.optJSONObject("error");


            // A server-reported error still ensures the bundled files exist before the job is
            // marked failed.
            if (error != null) {
                if(Constants.debug && Constants.debug_level>=1) Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " doWork error server: " + error.optString("message", "-") + "(" + error.optString("code") + ")");

                crashlytics.log(TAG + ": " + error.optString("message", "-") + "(" + error.optString("code") + ")");
                restoreBundledPrivacyPolicies();
                return Result.failure();
            }

            // A reply without a response object, or without a privacy array, ends in success with
            // nothing changed.
            if (response != null) {

                JSONArray privacyJsArray = response.optJSONArray("privacy");

                if(privacyJsArray !=null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    for(int i=0;i<privacyJsArray.length();i++){

                        JSONObject language = privacyJsArray.optJSONObject(i);
                        if(language == null) continue;

                        // The language code is lowercased for both the file name and the
                        // preference key, so an entry with lang "EN" writes privacypolicyen.txt
                        // and key privacypolicyen, the same names restoreBundledPrivacyPolicies
                        // checks for a list entry "en".
                        boolean saved = Utils.savePrivateFile(mContext,"privacypolicy"+language.optString("lang").toLowerCase()+".txt",language.optString("content"));
                        // Returning here skips editor.apply(), so versions of languages saved
                        // earlier in this loop are not stored even though their files were
                        // written.
                        if(!saved) {
                            restoreBundledPrivacyPolicies();
                            return Result.failure();
                        }

                        editor.putString("privacypolicy"+language.optString("lang").toLowerCase(),language.optString("version"));


                    }
                    // All version strings are committed together once every entry has been saved.
                    editor.apply();
                }

            }

        } catch (InterruptedException e) {
            if(Constants.debug && Constants.debug_level>=1) {
                Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " doWork error InterruptedException: " + e.getMessage());
                crashlytics.setCustomKey("type", this.getClass().getSimpleName() + " doWork error InterruptedException");
            }
            crashlytics.recordException(e);
            restoreBundledPrivacyPolicies();
            // Interruption and timeout are retried, while the execution failure below ends the
            // job; each path first restores the bundled files.
            return Result.retry();
        } catch (ExecutionException e) {
            if(Constants.debug && Constants.debug_level>=1) {
                Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " doWork error ExecutionException: " + e.getMessage());
                crashlytics.setCustomKey("type", this.getClass().getSimpleName() + " doWork error ExecutionException");
            }
            crashlytics.recordException(e);
            restoreBundledPrivacyPolicies();
            return Result.failure();
        } catch (TimeoutException e) {
            if(Constants.debug && Constants.debug_level>=1) {
                Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " doWork error TimeoutException: " + e.getMessage());
                crashlytics.setCustomKey("type", this.getClass().getSimpleName() + " doWork error TimeoutException");
            }
            crashlytics.recordException(e);
            restoreBundledPrivacyPolicies();
            return Result.retry();
        }

        return Result.success();


    }

    // Restores bundled privacy policy files and default versions for missing languages
    private void restoreBundledPrivacyPolicies(){
        if(Constants.debug && Constants.debug_level>=100) Log.d(Constants.debug_tag, this.getClass().getSimpleName()+" restoreBundledPrivacyPolicies");

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

        Context context = mContext;
        SharedPreferences prefs = context.getSharedPreferences("prefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();


        // Only languages named in the languages_list resource are checked; with an empty list
        // nothing is copied and the editor applies no changes.
        String[] lang_list = context.getResources().getStringArray(R.array.languages_list);


        JSONObject rezult_json = null;

        try {
            // Default versions come from a JSON string resource keyed by language code; if it
            // fails to parse, rezult_json stays null and every copied language falls back to the
            // locale string below.
            rezult_json = new JSONObject(context.getResources().getString(R.string.user_accepted_privacy_version_json_default));

        } catch (JSONException e) {
            if(Constants.debug && Constants.debug_level>=1) {
                Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " restoreBundledPrivacyPolicies error JSONException: " + e.getMessage());
                crashlytics.setCustomKey("json", context.getResources().getString(R.string.user_accepted_privacy_version_json_default));
            }
            crashlytics.recordException(e);
        }




        if (lang_list.length>0) {
            for (String lang : lang_list) {

                String filename = "privacypolicy"+lang+".txt";
                try {
                    // Opening and closing the private file only tests whether it exists; an
                    // existing file, and its stored version, is left as it is.
                    context.openFileInput(filename).close();
                } catch (FileNotFoundException ignored) {


                    try {
                        // The raw resource is looked up by name, so for an entry "en" the resource
                        // privacypolicyen is copied into privacypolicyen.txt.
                        InputStream ins = context.getResources().openRawResource(
                                context.getResources().getIdentifier("privacypolicy"+lang,
                                        "raw", context.getPackageName()));


                        FileOutputStream outChannel = context.openFileOutput(filename, Context.MODE_PRIVATE);

                        byte[] buffer = new byte[1024];
                        int size = -1;
                        // Copies in 1024-byte chunks until read reports the end of the stream with
                        // -1.
                        while ((size = ins.read(buffer)) > 0) {
                            outChannel.write(buffer, 0, size);
                        }

                        ins.close();
                        outChannel.close();


                    } catch (FileNotFoundException ce) {
                        if(Constants.debug && Constants.debug_level>=1) Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " restoreBundledPrivacyPolicies error FileNotFoundException: " + ce.getMessage());
                        crashlytics.recordException(ce);
                    } catch (IOException ce) {
                        if(Constants.debug && Constants.debug_level>=1) Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " restoreBundledPrivacyPolicies error IOException 1: " + ce.getMessage());
                        crashlytics.recordException(ce);
                    }




                    // The version is stored even when the copy above failed and was only logged,
                    // because this step sits outside that inner try.
                    if (rezult_json!=null && rezult_json.has(lang)) {
                        editor.putString("privacypolicy"+lang, rezult_json.optString(lang));
                    } else {
                        // Without a JSON entry for the language, the version comes from the
                        // politica_de_confidentialitate_versiune_default string resolved for that
                        // language's locale.
                        editor.putString("privacypolicy"+lang, Utils.getLocaleStringResource(new Locale(lang), R.string.politica_de_confidentialitate_versiune_default, context));
                    }

                } catch (IOException ce) {
                    // This outer catch handles an IOException from closing the existence-check
                    // stream.
                    if(Constants.debug && Constants.debug_level>=1) Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " restoreBundledPrivacyPolicies error IOException 2: " + ce.getMessage());
                    crashlytics.recordException(ce);
                }

            }
        }
        // apply writes the collected version strings asynchronously in one batch.
        editor.apply();

    }

}
