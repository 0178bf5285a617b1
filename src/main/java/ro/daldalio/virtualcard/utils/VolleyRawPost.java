/*
 * Volley POST request whose body is a raw string rather than form parameters. setParams replaces
 * that body before the request is sent.
 */
package ro.daldalio.virtualcard.utils;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

public class VolleyRawPost extends StringRequest {
    String params;
    public VolleyRawPost(String url, String params, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, listener, errorListener);
        this.params=params;
    }

    public void setParams(String params)
    {
        this.params=params;
    }
    @Override
    public byte[] getBody() throws AuthFailureError {
        // String.getBytes uses the platform default charset, which is UTF-8 on Android.
        return params.getBytes();
    }
}
