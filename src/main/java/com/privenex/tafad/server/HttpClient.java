package com.privenex.tafad.server;

import android.content.Context;

import org.json.JSONObject;

/**
 * Holds the API key through RequestInterceptor, built once per client.
 */
public class HttpClient {
    public static String TAG = HttpClient.class.getSimpleName();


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


    /**
     * This is the overload with no body; it passes null as the body.
     */
    public void runGetRequest(String endPoint, RequestCallback<String> callback) {
        runGetRequest(endPoint, null, callback);
    }

    public void runGetRequest(String endPoint, JSONObject body, RequestCallback<String> callback) {
    }


    public void runPostRequest(String endPoint, JSONObject body, RequestCallback<String> callback) {
    }





    public interface JsonKey{
        String apiKey = "api_key";
    }


    /**
     * Keeps the context and API key given to the HttpClient constructor.
     */
    private static class RequestInterceptor {
        private String mApiKey;
        private Context mContext;

        public RequestInterceptor(Context context, String apiKey) {
            mApiKey = apiKey;
            mContext = context;
        }
    }

}
