/*
 * Performs blocking HTTP requests to the API base URL and reports each outcome once through a
 * RequestCallback with a success flag and the response text. The public GET and POST helpers all
 * lead into runRequest. runRequest builds the URL, lets RequestInterceptor add the API key and
 * client type headers, sends the body and reads the response. Nothing is moved to another thread,
 * so it must be called off the Android main thread.
 */
package com.privenex.tafad.server;

import android.content.Context;

import com.privenex.taflib.helpers.LogHelper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

public class HttpClient {
    public static String TAG = HttpClient.class.getSimpleName();


    static String HEADER_CLIENT_TYPE = "Client-Type";
    static String HEADER_CLIENT_TYPE_ANDROID = "Android";

    private Context mContext;
    private RequestInterceptor mRequestInterceptor;

    private String mApiKey;

    public HttpClient(Context context, String apiKey) {
        mContext = context;
        mRequestInterceptor = new RequestInterceptor(mContext, apiKey);
    }


    public interface  RequestCallback<T> {
        void onResult(boolean success, T ressource);
    }


    public void runGetRequest(String endPoint, RequestCallback<String> callback) {
        runGetRequest(endPoint, null, callback);
    }

    public void runGetRequest(String endPoint, JSONObject body, RequestCallback<String> callback) {
        runRequest("GET", endPoint, body, callback);
    }


    public void runPostRequest(String endPoint, JSONObject body, RequestCallback<String> callback) {
        runRequest("POST", endPoint, body, callback);
    }

    /**
     * Runs the request on the calling thread; a GET sends the body's fields as query parameters.
     */
    private void runRequest(String method, String endPoint, JSONObject body, RequestCallback<String> callback) {
        boolean success = false;
        String result = null;
        HttpURLConnection con = null;
        try {
            StringBuilder url = new StringBuilder(AdServer.API_URL).append(endPoint);
            // For GET, each body field becomes a URL-encoded query parameter; the loop update
            // switches the separator to '&' after the first pair, so {"q":"x y"} appends ?q=x+y.
            if (method.equals("GET") && body != null) {
                char sep = '?';
                for (Iterator<String> it = body.keys(); it.hasNext(); sep = '&') {
                    String key = it.next();
                    url.append(sep).append(URLEncoder.encode(key, "UTF-8")).append('=')
                            .append(URLEncoder.encode(body.getString(key), "UTF-8"));
                }
            }
            con = (HttpURLConnection) new URL(url.toString()).openConnection();
            con.setRequestMethod(method);
            mRequestInterceptor.intercept(con);
            if (method.equals("POST")) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = con.getOutputStream();
                // A null body is sent as {}.
                out.write((body != null ? body : new JSONObject()).toString().getBytes("UTF-8"));
                out.close();
            }
            int code = con.getResponseCode();
            // Status 400 and above is read from the error stream, which may be null; the loop
            // guard then leaves the result empty.
            InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; in != null && (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
            result = bytes.toString("UTF-8");
            // Only 2xx counts as success, so a 404 or a 302 still delivers the response text but
            // with success false.
            success = code >= 200 && code < 300;
            LogHelper.log(TAG, method + " " + endPoint + " -> " + code);
        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            if (con != null) con.disconnect();
        }
        // Runs on the calling thread after disconnect; callback must not be null.
        callback.onResult(success, result);
    }





    /**
     * RequestInterceptor uses apiKey as an HTTP header name.
     */
    public interface JsonKey{
        String apiKey = "api_key";
    }


    private static class RequestInterceptor {
        private String mApiKey;
        private Context mContext;

        public RequestInterceptor(Context context, String apiKey) {
            mApiKey = apiKey;
            mContext = context;
        }

        /** Adds the API key and the client type headers to each request. */
        void intercept(HttpURLConnection con) {
            con.setRequestProperty(JsonKey.apiKey, mApiKey);
            con.setRequestProperty(HEADER_CLIENT_TYPE, HEADER_CLIENT_TYPE_ANDROID);
        }
    }

}
