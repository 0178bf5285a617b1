/*
 * Volley success listener bound to a RegisterActivity. onResponse ignores the response string, so
 * success changes nothing.
 */
package ro.daldalio.virtualcard.offline;

import com.android.volley.Response;

class RegisterResponseListener implements Response.Listener<String> {
    final RegisterActivity activity;

    RegisterResponseListener(final RegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(String response) {
    }
}
