/*
 * Sends HTTP requests through a shared Volley queue, either blocking until a reply arrives or
 * handing the reply to callbacks, and renews the session token when the server rejects it. Every
 * request that carries a body sends Volley's response and error parsing through the shared parse
 * methods here. A plain-text invalid-token reply or an AuthFailureError starts reLogin, which
 * posts to the login service on a background thread and writes the returned token and user data
 * into SerifulStelar fields and UserTable. The blocking overloads wait on a RequestFuture for up
 * to five minutes and may repeat themselves once when the API host cannot be reached. The callback
 * overloads instead rely on a DefaultRetryPolicy with a five-minute first timeout.
 */
package ro.daldalio.virtualcard.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.database.UserTable;
import ro.daldalio.virtualcard.offline.LoginActivity;

/**
 * Holds only static helpers, and each call builds its own Volley request, so no request state is
 * kept between calls. What is shared is the VolleySingleton queue and the SerifulStelar session
 * fields that reLogin rewrites.
 */
public class VolleyRequests {
    private static final String TAG = "VolleyRequests";

    /**
     * Blocking JSON call: it sends a POST with params as the body when params is non-null and a
     * GET otherwise. It returns the parsed reply, or null on interrupt, on failure or after five
     * minutes without an answer. It blocks the calling thread for that whole wait. shouldRetry
     * allows one extra attempt when the host is unreachable.
     */
    public static JSONObject syncRequest (final Context context, String url, JSONObject params, boolean shouldRetry)
    {
        // Request details are logged only when debug is on with a level of 100 or more. Exceptions
        // are printed at level 1 or more and otherwise recorded to Crashlytics.
        if (Constants.debug && Constants.debug_level >= 100) {
            Log.d(Constants.debug_tag, TAG + " syncRequest JSON url " + url);
        }
        JSONObject response = null;
        // GET is the default; a non-null params switches the method to POST so the JSON body is
        // sent.
        int requestMethod = Request.Method.GET;
        if (null != params) {
            requestMethod = Request.Method.POST;
            if (Constants.debug && Constants.debug_level >= 100) {
                Log.d(Constants.debug_tag, TAG + " syncRequest JSON params " + params.toString());
            }
        } else {
            params = null;
        }
        // The future serves as both the success listener and the error listener, so whatever
        // Volley delivers ends up in future.get below.
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        JsonObjectRequest request = new JsonObjectRequest(requestMethod, url, params, future, future) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Runs on Volley's network thread. A non-null result means the body was the
                // plain-text invalid-token reply or its charset could not be decoded, and that
                // result replaces normal JSON parsing; null falls through to the standard parse.
                Response<JSONObject> resp = VolleyRequests.parseNetworkResponse(context, response);
                if (null != resp) {
                    return resp;
                }
                return super.parseNetworkResponse(response);
            }
            @Override
            protected VolleyError parseNetworkError(VolleyError error) {
                // Only inspects the error so that an AuthFailureError starts reLogin; the original
                // error still reaches the future unchanged.
                VolleyRequests.parseNetworkError(context, error);
                return super.parseNetworkError(error);
            }
        };
        // Connection errors are retried under the request's retry policy, while server errors fail
        // at once. No policy is set here, so Volley's default timeout and retry count apply.
        request.setShouldRetryConnectionErrors(true)
                .setShouldRetryServerErrors(false);
        // Enqueuing returns at once; the result is collected by the blocking get that follows.
        VolleySingleton.getInstance(context.getApplicationContext()).addToRequestQueue(request);
        try {
            // Waits at most five minutes. A TimeoutException leaves response null even if Volley
            // completes the request later.
            response = future.get(5, TimeUnit.MINUTES);
            if (Constants.debug && Constants.debug_level >= 100) {
                Log.d(Constants.debug_tag, TAG + " syncRequest JSON response " + response.toString());
            }
        } catch (InterruptedException e) {
            if (Constants.debug && Constants.debug_level >= 1) {
                e.printStackTrace();
            } else {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } catch (ExecutionException e) {
            // The ExecutionException wraps the VolleyError that was handed to the future, such as
            // NoConnectionError, AuthFailureError or ParseError. Its message carries that error's
            // text, which the retry test below searches.
            if (Constants.debug && Constants.debug_level >= 1) {
                e.printStackTrace();
            } else {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            // The recursive call passes false, so at most one extra attempt is made. For example,
            // a first DNS failure leads to a second call, and if that one fails too it returns
            // null.
            if (shouldRetry) {
                // retry once when the host could not be reached
                String excMessage = e.getMessage();
                // The test works on message text: it needs a NoConnectionError caused either by
                // failure to resolve the API host name or by a failed connection to it. Any other
                // failure, including errors for other hosts, returns null without a retry.
                if (null != excMessage && excMessage.contains("NoConnectionError") &&
                        (
                                excMessage.contains("UnknownHostException") && excMessage.contains("Unable to resolve host \"" + Constants.BASE_HOST_NAME + "\"") ||
                                        excMessage.contains("java.net.ConnectException: Failed to connect to " + Constants.BASE_HOST_NAME)
                        )) {
                    response = syncRequest(context, url, params, false);
                }
            }
        } catch (TimeoutException e) {
            if (Constants.debug && Constants.debug_level >= 1) {
                e.printStackTrace();
            } else {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        // Null means no usable reply, so callers must check for it before use.
        return response;
    }

    /**
     * Blocking form-encoded call: a non-null map is sent as POST fields and a null map makes a
     * plain GET. It returns the body as text, or null on any failure, under the same five-minute
     * wait and single host retry as the JSON overload.
     */
    public static String syncRequest (final Context context, String url, final Map<String, String> params, boolean shouldRetry)
    {
        if (Constants.debug && Constants.debug_level >= 100) {
            Log.d(Constants.debug_tag, TAG + " syncRequest Map url " + url);
        }
        String response = null;
        RequestFuture<String> future = RequestFuture.newFuture();
        StringRequest request;
        if (null != params) {
            if (Constants.debug && Constants.debug_level >= 100) {
                Log.d(Constants.debug_tag, TAG + " syncRequest Map params " + params.toString());
            }
            // Volley encodes the map returned by getParams into the body, and getHeaders supplies
            // the Content-Type header explicitly.
            request = new StringRequest(Request.Method.POST, url, future, future) {
                @Override
                protected Map<String, String> getParams() {
                    return params;
                }
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    return params;
                }
                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    Response<String> resp = VolleyRequests.parseNetworkResponseString(context, response);
                    if (null != resp) {
                        return resp;
                    }
                    return super.parseNetworkResponse(response);
                }
                @Override
                protected VolleyError parseNetworkError(VolleyError error) {
                    VolleyRequests.parseNetworkError(context, error);
                    return super.parseNetworkError(error);
                }
            };
        } else {
            // This GET uses the stock StringRequest parsing, so its replies and errors do not pass
            // through the invalid-token and AuthFailureError handling used by the POST branch.
            request = new StringRequest(Request.Method.GET, url, future, future);
        }
        request.setShouldRetryConnectionErrors(true)
                .setShouldRetryServerErrors(false);
        VolleySingleton.getInstance(context.getApplicationContext()).addToRequestQueue(request);
        try {
            // Same five-minute cap as the JSON overload; a timeout, interrupt or failure leaves
            // response null.
            response = future.get(5, TimeUnit.MINUTES);
            if (Constants.debug && Constants.debug_level >= 100) {
                Log.d(Constants.debug_tag, TAG + " syncRequest Map response " + response);
            }
        } catch (InterruptedException e) {
            if (Constants.debug && Constants.debug_level >= 1) {
                e.printStackTrace();
            } else {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } catch (ExecutionException e) {
            if (Constants.debug && Constants.debug_level >= 1) {
                e.printStackTrace();
            } else {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            if (shouldRetry) {
                String excMessage = e.getMessage();
                // Same retry test as the JSON overload, with the host name written directly into
                // the matched message strings.
                if (null != excMessage && excMessage.contains("NoConnectionError") &&
                        (
                                excMessage.contains("UnknownHostException") && excMessage.contains("Unable to resolve host \"api.host-one.example\"") ||
                                        excMessage.contains("java.net.ConnectException: Failed to connect to api.host-one.example")
                        )) {
                    // Repeated with shouldRetry false, so the same map is posted at most twice in
                    // total.
                    response = syncRequest(context, url, params, false);
                }
            }
        } catch (TimeoutException e) {
            if (Constants.debug && Constants.debug_level >= 1) {
                e.printStackTrace();
            } else {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return response;
    }

    /**
     * Blocking call whose body is an already-encoded string. Non-null params gives POST and null
     * gives GET, and the method returns the reply text or null.
     */
    public static String syncRequest (final Context context, String url, final String params, boolean shouldRetry)
    {
        if (Constants.debug && Constants.debug_level >= 100) {
            Log.d(Constants.debug_tag, TAG + " syncRequest String url " + url);
        }
        String response = null;
        RequestFuture<String> future = RequestFuture.newFuture();
        StringRequest request;
        if (null != params) {
            if (Constants.debug && Constants.debug_level >= 100) {
                Log.d(Constants.debug_tag, TAG + " syncRequest String paramas " + params);
            }
            request = new StringRequest(Request.Method.POST, url, future, future) {
                @Override
                public byte[] getBody() {
                    // The string is sent as it is, encoded with the platform default charset, so
                    // the caller must already have built it in the form the server expects.
                    return params.getBytes();
                }
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    return params;
                }
                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    Response<String> resp = VolleyRequests.parseNetworkResponseString(context, response);
                    if (null != resp) {
                        return resp;
                    }
                    return super.parseNetworkResponse(response);
                }
                @Override
                protected VolleyError parseNetworkError(VolleyError error) {
                    VolleyRequests.parseNetworkError(context, error);
                    return super.parseNetworkError(error);
                }
            };
        } else {
            // Plain GET without the shared parse hooks, as in the Map overload.
            request = new StringRequest(Request.Method.GET, url, future, future);
        }
        request.setShouldRetryConnectionErrors(true)
                .setShouldRetryServerErrors(false);
        VolleySingleton.getInstance(context.getApplicationContext()).addToRequestQueue(request);
        try {
            response = future.get(5, TimeUnit.MINUTES);
            if (Constants.debug && Constants.debug_level >= 100) {
                Log.d(Constants.debug_tag, TAG + " syncRequest String response " + response);
            }
        } catch (InterruptedException e) {
            if (Constants.debug && Constants.debug_level >= 1) {
                e.printStackTrace();
            } else {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } catch (ExecutionException e) {
            if (Constants.debug && Constants.debug_level >= 1) {
                e.printStackTrace();
            } else {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            if (shouldRetry) {
                String excMessage = e.getMessage();
                if (null != excMessage && excMessage.contains("NoConnectionError") &&
                        (
                                excMessage.contains("UnknownHostException") && excMessage.contains("Unable to resolve host \"api.host-one.example\"") ||
                                        excMessage.contains("java.net.ConnectException: Failed to connect to api.host-one.example")
                        )) {
                    // Second and final attempt, because shouldRetry is now false.
                    response = syncRequest(context, url, params, false);
                }
            }
        } catch (TimeoutException e) {
            if (Constants.debug && Constants.debug_level >= 1) {
                e.printStackTrace();
            } else {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return response;
    }

    /**
     * Asynchronous form POST: the method returns immediately and the outcome reaches the listener
     * or the error listener. params is printed with toString() when the debug level is 100 or
     * more, so it must be non-null in that case.
     */
    public static void request (final Context context, String url, final Map<String, String> params, Response.Listener<String> listener, Response.ErrorListener errorListener, int timeout)
    {
        if (Constants.debug && Constants.debug_level >= 100) {
            Log.d(Constants.debug_tag, TAG + " request Map url " + url);
            Log.d(Constants.debug_tag, TAG + " request Map params " + params.toString());
        }
        // Same overrides as the blocking Map POST, so token rejection is handled identically
        // whether the caller blocks or not.
        StringRequest request = new StringRequest(Request.Method.POST, url, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Response<String> resp = VolleyRequests.parseNetworkResponseString(context, response);
                if (null != resp) {
                    return resp;
                }
                return super.parseNetworkResponse(response);
            }
            @Override
            protected VolleyError parseNetworkError(VolleyError error) {
                VolleyRequests.parseNetworkError(context, error);
                return super.parseNetworkError(error);
            }
        };
        // DefaultRetryPolicy takes the first timeout in milliseconds, the retry count and a
        // backoff multiplier, so the value named timeout is used as the number of retries. With
        // 300000 ms and a multiplier of 1.0, each retry adds the current timeout to itself:
        // timeout = 1 gives a five-minute first try and a ten-minute retry.
        request.setRetryPolicy(new DefaultRetryPolicy(300000, timeout, 1.0f));
        request.setShouldRetryConnectionErrors(true)
                .setShouldRetryServerErrors(false);
        VolleySingleton.getInstance(context.getApplicationContext()).addToRequestQueue(request);
    }

    /**
     * Asynchronous call with a pre-encoded string body; reLogin uses it to reach the login
     * service.
     */
    public static void request (final Context context, String url, final String params, Response.Listener<String> listener, Response.ErrorListener errorListener)
    {
        if (Constants.debug && Constants.debug_level >= 100) {
            Log.d(Constants.debug_tag, TAG + " request String url " + url);
            Log.d(Constants.debug_tag, TAG + " request String params " + params);
        }
        StringRequest request;
        if (null != params) {
            request = new StringRequest(Request.Method.POST, url, listener, errorListener) {
                @Override
                public byte[] getBody() {
                    return params.getBytes();
                }
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    return params;
                }
                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    Response<String> resp = VolleyRequests.parseNetworkResponseString(context, response);
                    if (null != resp) {
                        return resp;
                    }
                    return super.parseNetworkResponse(response);
                }
                @Override
                protected VolleyError parseNetworkError(VolleyError error) {
                    VolleyRequests.parseNetworkError(context, error);
                    return super.parseNetworkError(error);
                }
            };
            // Zero retries: the body is posted once per call, with a single five-minute wait.
            request.setRetryPolicy(new DefaultRetryPolicy(300000, 0, 1.0f));
        } else {
            request = new StringRequest(Request.Method.GET, url, listener, errorListener);
            // A GET may be repeated once, waiting up to five minutes and then up to ten.
            request.setRetryPolicy(new DefaultRetryPolicy(300000, 1, 1.0f));
        }
        request.setShouldRetryConnectionErrors(true)
                .setShouldRetryServerErrors(false);
        VolleySingleton.getInstance(context.getApplicationContext()).addToRequestQueue(request);
    }

    /**
     * Asynchronous JSON POST. params is the body and must be non-null for the debug log, and
     * timeout is used as the retry count, as in the Map overload.
     */
    public static void request (final Context context, String url, JSONObject params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, int timeout)
    {
        if (Constants.debug && Constants.debug_level >= 100) {
            Log.d(Constants.debug_tag, TAG + " request JSONObject url " + url);
            Log.d(Constants.debug_tag, TAG + " request JSONObject params " + params.toString());
        }
        // Both hooks share the invalid-token and AuthFailureError handling used by the blocking
        // JSON call.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, params, listener, errorListener) {
            @Override
            protected VolleyError parseNetworkError(VolleyError error) {
                VolleyRequests.parseNetworkError(context, error);
                return super.parseNetworkError(error);
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                Response<JSONObject> resp = VolleyRequests.parseNetworkResponse(context, response);
                if (null != resp) {
                    return resp;
                }
                return super.parseNetworkResponse(response);
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(300000, timeout, 1.0f));
        request.setShouldRetryConnectionErrors(true)
                .setShouldRetryServerErrors(false);
        VolleySingleton.getInstance(context.getApplicationContext()).addToRequestQueue(request);
    }

    /**
     * Returns a replacement response only in the invalid-token case or when the charset cannot be
     * decoded; null tells the caller to run its usual parse. The body is decoded with the charset
     * from the response headers, falling back to UTF-8.
     */
    public static Response<JSONObject> parseNetworkResponse(final Context context, final NetworkResponse response) {
        if (null != response.data) {
            try {
                // Example: a one-line text body with no braces or brackets that contains the
                // auth_token_invalid text matches. A body holding '{' or '[' is treated as JSON
                // and left alone, even if it contains that text.
                String jsonString =
                        new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                // a plain-text "invalid token" reply triggers a new login
                if (!jsonString.contains("{") && !jsonString.contains("[") && jsonString.contains(context.getString(R.string.auth_token_invalid))) {
                    // reLogin works on its own thread, so this parse returns without waiting for
                    // the new token.
                    reLogin(context);
                    // An empty JSON object is delivered as success, so listeners receive {} rather
                    // than an error and must cope with missing keys.
                    return Response.success(new JSONObject(),
                            HttpHeaderParser.parseCacheHeaders(response));
                }
            } catch (UnsupportedEncodingException je) {
                // Raised when the headers name a charset Java does not support; the request then
                // fails with a ParseError.
                return Response.error(new ParseError(je));
            }
        }
        return null;
    }

    /**
     * String counterpart of parseNetworkResponse with the same test; on a match the listener
     * receives an empty string instead of the server text.
     */
    public static Response<String> parseNetworkResponseString(final Context context, final NetworkResponse response) {
        if (null != response.data) {
            try {
                String jsonString =
                        new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                if (!jsonString.contains("{") && !jsonString.contains("[") && jsonString.contains(context.getString(R.string.auth_token_invalid))) {
                    reLogin(context);
                    // The cache headers of the real reply are kept so Volley's caching still sees
                    // the server's directives.
                    return Response.success("",
                            HttpHeaderParser.parseCacheHeaders(response));
                }
            } catch (UnsupportedEncodingException je) {
                return Response.error(new ParseError(je));
            }
        }
        return null;
    }

    /**
     * Called from every overridden parseNetworkError. It does not alter the error and only starts
     * reLogin when Volley reports an authentication failure.
     */
    public static void parseNetworkError(final Context context, VolleyError error) {
        if (error instanceof AuthFailureError) {
            reLogin(context);
        }
    }

    /**
     * Renews the session by posting an empty JSON body to the login service, with the current
     * token in the URL. Each call starts a new thread, so several requests failing at once start
     * several logins.
     */
    private static void reLogin(final Context context) {
        if (Constants.debug && Constants.debug_level >= 100) {
            Log.d(Constants.debug_tag, TAG + " reLogin");
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With no network there is no login attempt, and the session stays as it is.
                if (!Utils.isNetworkAvailable(context.getApplicationContext())) {
                    return;
                }
                // The first attempt and the retry share this listener, so either reply is handled
                // the same way.
                final Response.Listener<String> responseListener = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (Constants.debug && Constants.debug_level >= 100) {
                            Log.d(Constants.debug_tag, TAG + " onResponse");
                        }

                        // The reply is read as a boolean error plus, when error is false, a
                        // payload with token, userId, guest, name, email, password,
                        // abonat_newsletter and vc_no_more_offers. A missing key throws
                        // JSONException, which stops processing at that point and leaves any
                        // fields already assigned in place.
                        if (response != null) {
                            try {
                                JSONObject jObj = new JSONObject(response);
                                boolean error = jObj.getBoolean("error");

                                if (!error) {
                                    JSONObject jPayload = jObj.getJSONObject("payload");
                                    // The new values go into the shared SerifulStelar fields
                                    // before anything else, so later requests built from
                                    // SerifulStelar.token use them. saveState is then called on
                                    // the application object, which must be a SerifulStelar for
                                    // the cast to hold.
                                    SerifulStelar.token = jPayload.getString("token");
                                    SerifulStelar.userId = jPayload.getInt("userId");
                                    SerifulStelar.guest = jPayload.getInt("guest");
                                    SerifulStelar.name = jPayload.getString("name");
                                    ((SerifulStelar) context.getApplicationContext()).saveState();
                                    // Opened here and closed only after the newsletter and
                                    // push-notification updates below.
                                    UserTable userTable = new UserTable(context);
                                    userTable.open();
                                    // A result of "none" marks a user with no local row: that user
                                    // is inserted, and the current terms and privacy acceptance
                                    // are recorded locally and sent. Otherwise the row is updated
                                    // and the stored acceptance versions are loaded back into
                                    // SerifulStelar.
                                    if (userTable.fetchUserLastLogin(SerifulStelar.userId).equals("none")) {
                                        userTable.insert(
                                                SerifulStelar.userId,   // user_id
                                                jPayload.getString("name"),     // name
                                                jPayload.getString("email"),    // email
                                                jPayload.getString("password"), // password
                                                jPayload.getString("token"),    // token
                                                jPayload.getInt("guest")        // guest
                                        );

                                        // save new user terms acceptance
                                        Utils.setUserAcceptedTerms(context);
                                        // send accepted terms version to server too
                                        Utils.sendUserAcceptedTerms(context);
                                        // save and send accepted privacy version too
                                        Utils.setUserAcceptedPrivacy(context);
                                        Utils.sendUserAcceptedPrivacy(context);
                                    } else {
                                        userTable.updateSettings(
                                                SerifulStelar.userId,           // user_id
                                                jPayload.getString("name"),     // name
                                                jPayload.getString("email"),    // email
                                                jPayload.getString("password"), // password
                                                jPayload.getString("token"),    // token
                                                jPayload.getInt("guest")        // guest
                                        );

                                        // load accepted terms version from local db
                                        // load accepted privacy version from local db
                                        SerifulStelar.userTermsVersion = new JSONObject(userTable.getAcceptedVersionTerms(SerifulStelar.userId));
                                        // Both versions are stored as JSON text, so a malformed
                                        // stored value throws JSONException and skips the flag
                                        // updates below.
                                        SerifulStelar.userPrivacyVersion = new JSONObject(userTable.getAcceptedVersionPrivacy(SerifulStelar.userId));
                                    }
                                    // Runs for new and existing users alike, once the row is known
                                    // to exist.
                                    userTable.updateAbonatNewsletter(SerifulStelar.userId, jPayload.getInt("abonat_newsletter"));
                                    userTable.updatePushNotificationsDisabled(SerifulStelar.userId, jPayload.getString("vc_no_more_offers"));
                                    userTable.close();
                                } else {
                                    // Login failed: send the user back to the login screen
                                    Intent i = new Intent(context, LoginActivity.class);
                                    i.putExtra("logout", 1);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                        // FLAG_ACTIVITY_NEW_TASK lets the start succeed from the
                                        // application context or any other non-Activity context.
                                        // CLEAR_TOP removes activities above an existing
                                        // LoginActivity in the task.
                                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    } else {
                                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    }
                                    // Started from the listener's thread; only the passed context
                                    // is needed, not a visible Activity.
                                    context.startActivity(i);
                                }
                            } catch (JSONException e) {
                                // A malformed reply or a missing key ends up here and is only
                                // logged; the session is neither renewed nor cleared.
                                if (Constants.debug && Constants.debug_level >= 1) {
                                    e.printStackTrace();
                                } else {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }
                        }
                    }
                };
                // The current token, which the server has just rejected, travels in the query
                // string. The body is the text of an empty JSON object, so the String overload
                // posts it once with no Volley retry.
                final String url = Constants.LOGIN_WEBSERVICE +"&token=" + SerifulStelar.token;
                final JSONObject loginParamsAnon = new JSONObject();
                VolleyRequests.request(context, url, loginParamsAnon.toString(), responseListener, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (Constants.debug && Constants.debug_level >= 1) {
                            error.printStackTrace();
                        } else {
                            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                            // The custom key marks which attempt against the login service failed,
                            // so the two reports can be told apart.
                            crashlytics.setCustomKey("what", "First attempt " + Constants.LOGIN_WEBSERVICE);
                            crashlytics.recordException(error);
                        }
                        // Only a NoConnectionError leads to one more identical request. Timeouts,
                        // server errors and a failure of the second attempt end the renewal after
                        // logging.
                        if (error instanceof NoConnectionError) {
                            // Try again one more time
                            VolleyRequests.request(context, url, loginParamsAnon.toString(), responseListener, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // The second failure is only logged; no further attempt or
                                    // logout follows.
                                    if (Constants.debug && Constants.debug_level >= 1) {
                                        error.printStackTrace();
                                    } else {
                                        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                                        crashlytics.setCustomKey("what", "Second attempt " + Constants.LOGIN_WEBSERVICE);
                                        crashlytics.recordException(error);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }).start();
    }
}
