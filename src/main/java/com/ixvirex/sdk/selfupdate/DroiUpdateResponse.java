/*
 * Parses an update offer and keeps the raw JSON so it can travel as a string extra and be parsed
 * again. Only errorCode is required. Any other missing field reads as 0 or an empty string, so a
 * reply without updateType counts as no update.
 */
package com.ixvirex.sdk.selfupdate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's answer to an update request (JSON). Update type 0 none, 1 normal, 2 forced.
 */
class DroiUpdateResponse {
    final String json;
    final int errorCode;
    final int updateType;
    final int versionCode;
    final String versionName;
    final long size;
    final String content;
    final String url;

    DroiUpdateResponse(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        this.json = json;
        errorCode = o.getInt("errorCode");
        updateType = o.optInt("updateType");
        versionCode = o.optInt("versionCode");
        versionName = o.optString("versionName");
        size = o.optLong("size");
        content = o.optString("content");
        url = o.optString("url");
    }

    int getErrorCode() {
        return errorCode;
    }

    int getUpdateType() {
        return updateType;
    }
}
