/*
 * Describes one new-version download and converts it to and from a JSON string holding all six
 * fields. Data is written to a .apk.tmp file named by Custom.getAPKName. downloadComplete renames
 * that file to the matching .apk and sets state 4; downloadPaused sets state 3.
 */
package com.tallalix.updateself.download;

import android.content.Context;

import com.tallalix.updateself.custom.Custom;
import com.tallalix.updateself.helper.Util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * One download of a new version; Util keeps it in prefs in the form getDownloadInfoStr() gives.
 * type: 1 foreground, 2 background. state: 1 new, 2 downloading, 3 paused, 4 complete.
 */
public class DownloadInfo {
    public String md5;
    String url;
    public int type;
    int verCode;
    public long totalSize;
    public int state = 1;

    public DownloadInfo(String md5, String url, int type, int verCode, long totalSize) {
        this.md5 = md5;
        this.url = url;
        this.type = type;
        this.verCode = verCode;
        this.totalSize = totalSize;
    }

    /**
     * All six keys are required: a missing or mistyped one becomes IllegalArgumentException. A
     * string from getDownloadInfoStr reads back fully.
     */
    public DownloadInfo(String infoStr) {
        try {
            JSONObject json = new JSONObject(infoStr);
            md5 = json.getString("md5");
            url = json.getString("url");
            type = json.getInt("type");
            verCode = json.getInt("verCode");
            totalSize = json.getLong("totalSize");
            state = json.getInt("state");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getDownloadInfoStr() {
        try {
            return new JSONObject().put("md5", md5).put("url", url).put("type", type).put("verCode", verCode)
                    .put("totalSize", totalSize).put("state", state).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public File getApkFile(Context context) {
        return Util.getDownloadFile(context, Custom.getAPKName(context) + ".apk");
    }

    public File getDownloadFile(Context context) {
        return Util.getDownloadFile(context, Custom.getAPKName(context) + ".apk.tmp");
    }

    public void downloadPaused() {
        state = 3;
    }

    /**
     * A partial file holding all totalSize bytes becomes the apk file.
     */
    public boolean downloadComplete(Context context) {
        File file = getDownloadFile(context);
        // The checks stop at the first false, so the rename is tried only for a full-length file.
        // For example, totalSize 5000 with a 4096-byte tmp file returns false and leaves the state
        // and files as they were. A failed rename also returns false.
        if (file.exists() && file.length() == totalSize && file.renameTo(getApkFile(context))) {
            state = 4;
            return true;
        }
        return false;
    }
}
