/*
 * Volley string request that sends one Google token to the server. getParams builds a single form
 * parameter, jsonData, whose value is the JSON text {"gtoken": token}. The constructor hands the
 * method, URL and both listeners to StringRequest and keeps the activity and the token.
 */
package ro.daldalio.virtualcard.offline;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class GoogleTokenRequest extends StringRequest {
    final RegisterActivity activity;
    final String gtoken;

    GoogleTokenRequest(final RegisterActivity activity, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, final String gtoken) {
        super(method, url, listener, errorListener);
        this.activity = activity;
        this.gtoken = gtoken;
    }

    /**
     * If put throws, the catch lets the map come back empty, so no jsonData field is sent.
     */
    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        try {
            JSONObject obj = new JSONObject();
            obj.put("gtoken", this.gtoken);
            params.put("jsonData", obj.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return params;
    }
}
