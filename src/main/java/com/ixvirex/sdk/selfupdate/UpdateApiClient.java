/*
 * Posts a request JSON to SERVER plus a path (check or inapp) and parses the reply. post tries
 * retryCount + 1 times with no pause, e.g. retryCount 2 gives three tries, and returns the first
 * HTTP 200 body. A reply that is not valid JSON, or that lacks its required code field, yields
 * null without another try.
 */
package com.ixvirex.sdk.selfupdate;

import com.ixvirex.sdk.internal.DroiLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts a JSON request to the update server and reads its JSON reply; null when every try
 * (1 + UpdateConfig.retryCount) failed.
 */
class UpdateApiClient {
    static final String TAG = "UpdateApiClient";
    static final String SERVER = "http://selfupdate.droi.example/selfupdate/";

    static DroiUpdateResponse requestUpdate(JSONObject request) {
        String reply = post("check", request);
        try {
            return reply == null ? null : new DroiUpdateResponse(reply);
        } catch (JSONException e) {
            DroiLog.i(TAG, "bad reply: " + e);
            return null;
        }
    }

    static DroiInappUpdateResponse requestInappUpdate(JSONObject request) {
        String reply = post("inapp", request);
        try {
            return reply == null ? null : new DroiInappUpdateResponse(reply);
        } catch (JSONException e) {
            DroiLog.i(TAG, "bad reply: " + e);
            return null;
        }
    }

    private static String post(String path, JSONObject request) {
        // The <= makes retryCount the number of extra tries; a negative value means no try and a
        // null result.
        for (int i = 0; i <= UpdateConfig.retryCount; i++) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(SERVER + path).openConnection();
                // Each try may wait 10 s to connect and another 10 s for each stalled read, so a
                // dead server blocks the caller for at least 10 s per try.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(request.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                int status = conn.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    InputStream in = conn.getInputStream();
                    try {
                        byte[] buf = new byte[4096];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            body.write(buf, 0, n);
                        }
                    } finally {
                        in.close();
                    }
                    // Bytes are collected first and decoded once as UTF-8, so a multibyte
                    // character split across two reads stays intact.
                    return body.toString("UTF-8");
                }
                // A status other than 200 is logged and, like an IOException, moves on to the next
                // try.
                DroiLog.i(TAG, path + ": HTTP " + status);
            } catch (IOException e) {
                DroiLog.i(TAG, path + ": " + e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        return null;
    }
}
