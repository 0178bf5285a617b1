package ro.daldalio.virtualcard.utils;

import android.os.AsyncTask;
import android.os.Handler;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;

/**
 * Posts params[1] (a JSON string) as the form field JSONdata to the URL params[0] and hands the
 * reply to the handler as message what, with obj the reply string or null when the call failed.
 * The handler may be null.
 */
public class JSONCommunicator extends AsyncTask<String, Void, String> {
    private Handler handler;
    private int what;

    public JSONCommunicator(Handler handler, int what) {
        this.handler = handler;
        this.what = what;
    }

    @Override
    protected String doInBackground(String... params) {
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        if (params.length > 1 && params[1] != null) {
            nameValuePairs.add(new BasicNameValuePair("JSONdata", params[1]));
        }
        WebService ws = new WebService(params[0], nameValuePairs);
        ws.invokeService();
        return ws.getResponseString();
    }

    @Override
    protected void onPostExecute(String result) {
        if (handler != null) {
            handler.obtainMessage(what, result).sendToTarget();
        }
    }
}
