/*
 * Fetches /settings and parses it into a SettingsRessource holding an ads count and the provider
 * list. Unlike the other controllers, it can hand the callback null: settings stays null whenever
 * the request fails or any part of the JSON can't be read.
 */
package com.privenex.tafad.server;

import android.content.Context;

import com.privenex.tafad.settings.AdProviderResource;
import com.privenex.taflib.helpers.LogHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Reads the client settings from the ad server (GET /settings). */
public class SettingsController {
    public static String TAG = SettingsController.class.getSimpleName();

    static String END_POINT = "/settings";

    private HttpClient mHttpClient;

    public SettingsController(Context context, HttpClient httpClient) {
        mHttpClient = httpClient;
    }

    public void getSettings(final HttpClient.RequestCallback<SettingsRessource> cb) {
        mHttpClient.runGetRequest(END_POINT, new HttpClient.RequestCallback<String>() {
            @Override
            public void onResult(boolean success, String ressource) {
                // Callers must check success before using the settings, because they are null on
                // every failure path.
                SettingsRessource settings = null;
                if (success) {
                    try {
                        JSONObject json = new JSONObject(ressource);
                        JSONArray array = json.getJSONArray("providers");
                        List<AdProviderResource> providers = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject p = array.getJSONObject(i);
                            // Only "key" is required. Priority defaults to 0 and enabled to true,
                            // so {"key":"startapp"} becomes an enabled provider with priority 0.
                            providers.add(new AdProviderResource(p.getString("key"),
                                    p.optInt("priority"), p.optBoolean("enabled", true)));
                        }
                        // ads_count falls back to 5 when it is absent or can't be read as an int.
                        settings = new SettingsRessource(json.optInt("ads_count", 5), providers);
                    } catch (JSONException e) {
                        LogHelper.logx(e);
                        success = false;
                    }
                }
                cb.onResult(success, settings);
            }
        });
    }
}
