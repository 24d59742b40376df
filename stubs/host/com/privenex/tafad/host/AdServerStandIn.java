package com.privenex.tafad.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the tafad ad server (not available here), listening on 127.0.0.1. Answers the
 * client's endpoints under /api/v1 from a JSON file (see ad-server.json): requests must carry its
 * api_key header; GET /settings gives its settings; POST /ads registers ads and answers their ids;
 * POST /approvals approves a registered ad unless its package is in blocked_packages.
 * Point AdServer.API_URL at getUrl().
 */
public class AdServerStandIn {
    private final HttpServer mServer;
    private final JSONObject mConfig;
    private final Map<String, JSONObject> mAds = new HashMap<>();
    private final List<String> mRequests = new ArrayList<>();

    public static AdServerStandIn start(String jsonPath) throws Exception {
        return new AdServerStandIn(new JSONObject(new String(Files.readAllBytes(new File(jsonPath).toPath()), "UTF-8")));
    }

    private AdServerStandIn(JSONObject config) throws Exception {
        mConfig = config;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/api/v1/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) {
                try {
                    answer(ex);
                } catch (Exception e) {
                    e.printStackTrace();
                    ex.close();
                }
            }
        });
        mServer.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/api/v1";
    }

    /** "METHOD /endpoint" of each request received. */
    public synchronized List<String> requests() {
        return new ArrayList<>(mRequests);
    }

    public synchronized Map<String, JSONObject> registeredAds() {
        return new HashMap<>(mAds);
    }

    public void stop() {
        mServer.stop(0);
    }

    private synchronized void answer(HttpExchange ex) throws Exception {
        String endPoint = ex.getRequestURI().getPath().substring("/api/v1".length());
        String request = ex.getRequestMethod() + " " + endPoint;
        mRequests.add(request);
        JSONObject body = new JSONObject(read(ex.getRequestBody()));
        JSONObject out = new JSONObject();
        int code = 200;
        if (!mConfig.getString("api_key").equals(ex.getRequestHeaders().getFirst("api_key"))) {
            code = 401;
            out.put("error", "unknown api key");
        } else if (request.equals("GET /settings")) {
            out = mConfig.getJSONObject("settings");
        } else if (request.equals("POST /ads")) {
            JSONArray ads = body.getJSONArray("ads"), ids = new JSONArray();
            for (int i = 0; i < ads.length(); i++) {
                mAds.put(ads.getJSONObject(i).getString("id"), ads.getJSONObject(i));
                ids.put(ads.getJSONObject(i).getString("id"));
            }
            out.put("ids", ids);
        } else if (request.equals("POST /approvals")) {
            JSONArray selections = body.getJSONArray("selections"), approvals = new JSONArray();
            JSONArray blocked = mConfig.optJSONArray("blocked_packages");
            for (int i = 0; i < selections.length(); i++) {
                String id = selections.getJSONObject(i).getString("ad_id");
                JSONObject ad = mAds.get(id);
                boolean ok = ad != null;
                for (int j = 0; ok && blocked != null && j < blocked.length(); j++) {
                    ok = !blocked.getString(j).equals(ad.optString("package"));
                }
                approvals.put(new JSONObject().put("ad_id", id).put("approved", ok));
            }
            out.put("approvals", approvals);
        } else {
            code = 404;
            out.put("error", "no such endpoint");
        }
        byte[] bytes = out.toString().getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private static String read(InputStream in) throws Exception {
        String s = new String(in.readAllBytes(), "UTF-8");
        return s.isEmpty() ? "{}" : s;
    }
}
