/*
 * Runs work off the main thread. execute calls onPreExecute on the caller's thread, runs
 * doInBackground on a new thread, then posts onPostExecute to the activity's UI thread and hides
 * the loader if one was shown.
 */
package ro.daldalio.virtualcard.utils;

import android.app.Activity;
import android.app.ProgressDialog;

import ro.daldalio.virtualcard.SerifulStelar;

public abstract class BackgroundTask {

    ProgressDialog pd;
    private final Activity activity;

    public BackgroundTask(Activity activity, boolean showLoader) {
        this.activity = activity;
        // The loader appears at construction, not when execute is called.
        if (showLoader) {
            pd = SerifulStelar.showLoader(activity);
        }
    }

    private void startBackground() {

        onPreExecute();
        new Thread(new Runnable() {
            public void run() {

                doInBackground();

                // onPostExecute is posted to the UI thread so it can update views.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        onPostExecute();

                        // pd is null when the task was built with showLoader false.
                        if (pd != null) {
                            SerifulStelar.hideLoader(pd);
                        }
                    }
                });

            }
        }).start();
    }

    public void execute() {
        startBackground();
    }

    public abstract void onPreExecute();

    public abstract void doInBackground();

    public abstract void onPostExecute();


}
