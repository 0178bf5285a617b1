/*
 * Volley error listener bound to a RegisterActivity. onErrorResponse has an empty body, so request
 * failures cause no visible effect.
 */
package ro.daldalio.virtualcard.offline;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class RegisterErrorListener implements Response.ErrorListener {
    final RegisterActivity activity;

    RegisterErrorListener(final RegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }
}
