/*
 * Parses an in-app update reply into three final fields. responseCode is required, so a reply
 * without it throws JSONException. A missing flag reads as false and a missing url as an empty
 * string.
 */
package com.ixvirex.sdk.selfupdate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's answer to an in-app update request (JSON).
 */
class DroiInappUpdateResponse {
    final int responseCode;
    final boolean updateAvailable;
    final String url;

    DroiInappUpdateResponse(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        responseCode = o.getInt("responseCode");
        updateAvailable = o.optBoolean("updateAvailable");
        url = o.optString("url");
    }

    int getResponseCode() {
        return responseCode;
    }

    boolean isUpdateAvailable() {
        return updateAvailable;
    }
}
