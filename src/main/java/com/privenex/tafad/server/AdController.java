/*
 * Sends the provided ads as JSON to the server's /ads endpoint through HttpClient and hands the
 * caller the ids the server returns. Building the body and parsing the reply both catch
 * JSONException. A failed build still posts whatever body exists, and a failed parse turns the
 * result into a failure.
 */
package com.privenex.tafad.server;

import android.content.Context;

import com.privenex.tafad.ads.AdResource;
import com.privenex.taflib.helpers.LogHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Registers the ads the providers delivered with the ad server (POST /ads); answers the registered ids. */
public class AdController {
    public static String TAG = AdController.class.getSimpleName();

    static String END_POINT = "/ads";

    private HttpClient mHttpClient;

    public AdController(Context context, HttpClient httpClient) {
        mHttpClient = httpClient;
    }

    public void addAds(List<AdResource> ads, final HttpClient.RequestCallback<List<String>> cb) {
        JSONObject body = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (AdResource ad : ads) {
                array.put(new JSONObject().put("id", ad.getId()).put("provider", ad.getProviderKey())
                        .put("title", ad.getTitle()).put("description", ad.getDescription())
                        .put("icon_url", ad.getIconUrl()).put("package", ad.getPackageName()));
            }
            body.put("ads", array);
        } catch (JSONException e) {
            LogHelper.logx(e);
        }
        mHttpClient.runPostRequest(END_POINT, body, new HttpClient.RequestCallback<String>() {
            @Override
            public void onResult(boolean success, String ressource) {
                // The callback never gets null. On failure it gets an empty list, or the ids
                // parsed before an error, with success false.
                List<String> ids = new ArrayList<>();
                if (success) {
                    try {
                        // The reply must be an object with an "ids" array, e.g.
                        // {"ids":["startapp:x"]} gives one id. A missing "ids" key or a reply that
                        // isn't JSON throws and flips success to false.
                        JSONArray array = new JSONObject(ressource).getJSONArray("ids");
                        for (int i = 0; i < array.length(); i++) ids.add(array.getString(i));
                    } catch (JSONException e) {
                        LogHelper.logx(e);
                        success = false;
                    }
                }
                cb.onResult(success, ids);
            }
        });
    }
}
