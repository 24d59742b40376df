/*
 * Posts the selected ads' ids and provider keys to /approvals and turns the reply's approvals
 * array into ApprovalResource objects for the callback. It handles errors the way AdController
 * does: JSON errors are logged, the request is sent even if building the body failed, and a bad
 * reply is reported as failure rather than thrown.
 */
package com.privenex.tafad.server;

import android.content.Context;

import com.privenex.tafad.ads.AdSelectionResource;
import com.privenex.tafad.ads.ApprovalResource;
import com.privenex.taflib.helpers.LogHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Asks the ad server which selected ads may be shown (POST /approvals). */
public class ApprovalsController {
    public static String TAG = ApprovalsController.class.getSimpleName();

    static String END_POINT = "/approvals";

    private HttpClient mHttpClient;

    public ApprovalsController(Context context, HttpClient httpClient) {
        mHttpClient = httpClient;
    }

    public void getApprovals(List<AdSelectionResource> ads, final HttpClient.RequestCallback<List<ApprovalResource>> cb) {
        JSONObject body = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (AdSelectionResource ad : ads) {
                array.put(new JSONObject().put("ad_id", ad.getAdId()).put("provider", ad.getProviderKey()));
            }
            body.put("selections", array);
        } catch (JSONException e) {
            LogHelper.logx(e);
        }
        mHttpClient.runPostRequest(END_POINT, body, new HttpClient.RequestCallback<String>() {
            @Override
            public void onResult(boolean success, String ressource) {
                // The callback never gets null. After a parse error this holds the entries read
                // before it, with success false.
                List<ApprovalResource> approvals = new ArrayList<>();
                if (success) {
                    try {
                        JSONArray array = new JSONObject(ressource).getJSONArray("approvals");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject a = array.getJSONObject(i);
                            // Each entry needs both ad_id and approved. For example,
                            // {"ad_id":"startapp:x","approved":true} gives an approved resource,
                            // while a missing key throws and ends parsing.
                            approvals.add(new ApprovalResource(a.getString("ad_id"), a.getBoolean("approved")));
                        }
                    } catch (JSONException e) {
                        LogHelper.logx(e);
                        success = false;
                    }
                }
                cb.onResult(success, approvals);
            }
        });
    }
}
