/*
 * Posts URL-encoded form parameters and keeps the reply text, using one of two transports.
 * invokeService uses the HttpURLConnection configured in the constructor, while invokeService2
 * builds an Apache HttpPost and client on first use. Both store the reply in responseString, which
 * getResponseString returns and parseJSONResponse parses as a JSON array. Errors are logged or
 * ignored, so after a failed call responseString may be null, empty, partial or left from an
 * earlier call.
 */
package ro.daldalio.virtualcard.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

public class WebService {
    private String responseString;
    private HttpClient httpClient;
    private HttpPost httpPost;
    private ArrayList<NameValuePair> params;
    private HttpResponse response;
    private URI uri;
    private URL url;
    private HttpURLConnection request;

    public WebService(String url) {
        try {
            this.url = new URL(url);
            // Opening only prepares the connection. The request goes out when invokeService first
            // touches its streams.
            request = (HttpURLConnection) this.url.openConnection();
            request.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded; charset=utf-8");
            request.setUseCaches(false);
            request.setDoOutput(true);
            request.setDoInput(true);
            request.setRequestMethod("POST");


        } catch (Exception e) {
            // With a malformed address, url and request stay null.
            Log.e("WebService", "exception in construct", e);
        }

    }

    public WebService(String url, ArrayList<NameValuePair> params) {
        this(url);
        this.params = params;
    }

    /**
     * Affects only the invokeService2 path, and the HttpURLConnection keeps its constructor
     * address.
     */
    public void setUri(String url) {
        uri = URI.create(url);
        if (httpPost == null) {
            httpPost = new HttpPost();
        }
        httpPost.setURI(uri);
    }

    public void setParams(ArrayList<NameValuePair> params) {
        this.params = params;
    }

    public String getResponseString() {
        return responseString;
    }


    public void invokeService() {
        OutputStream output = null;
        BufferedReader in = null;
        try {
            UrlEncodedFormEntity entity = null;

               // Without params no body is written.
               if (params != null) {
                       entity = new UrlEncodedFormEntity(params, "UTF-8");

                output = request.getOutputStream();
                entity.writeTo(output);
                output.flush();
            }

            in = new BufferedReader(new InputStreamReader(request.getInputStream(), "UTF-8"));
            String l = "";
            // Lines are joined without separators, which drops line breaks from the reply.
            responseString = "";
            while ((l = in.readLine()) != null) {
                responseString =responseString + l;
            }
            if(output != null) {
                output.close();
            }
            in.close();

        } catch (UnsupportedEncodingException e) {
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The finally closes again, ignoring errors, and disconnects. Because of that, one
            // instance serves a single invokeService call.
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
            if (request != null) {
                request.disconnect();
            }
        }



    }

    public void invokeService2() {
        try {
            if (httpPost == null) {
                // Built from the constructor address unless setUri has already created one.
                httpPost = new HttpPost(url.toString());
            }
            if (httpClient == null) {
                httpClient = new DefaultHttpClient();
            }
            if (params != null) {
                httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            }

            response = httpClient.execute(httpPost);
            // Only status 200 stores a body. Other statuses leave responseString as it was.
            if (response.getStatusLine().getStatusCode() == 200) {
                responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            Log.e("WebService", "UnsupportedEncodingException", e);
        } catch (ClientProtocolException e) {
            Log.e("WebService", "ClientProtocolException", e);
        } catch (IOException e) {
            Log.e("WebService", "IOException", e);
        }
    }

    public void abort() {
        // Aborting is possible only after invokeService2 has created the client.
        if (httpClient != null) {
            if (!httpPost.isAborted()) {
                httpPost.abort();
            }
        }
    }

    /**
     * Expects a top-level array and returns null when parsing fails, for example when the reply is
     * a JSON object.
     */
    public JSONArray parseJSONResponse() {
        JSONArray jArray = null;
        try {
            JSONTokener json = new JSONTokener(responseString);

            jArray = new JSONArray(json);

        } catch (JSONException e) {
        }

        return jArray;
    }
}
