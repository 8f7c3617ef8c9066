/*
 * Reads the assets/channel properties on each call and builds a JSON with package, versionName,
 * channel, appId and key. The update request takes appId from td and adds the installed
 * versionCode; the in-app request uses the caller's appId and versionName. Every failure, such as
 * a missing asset or a non-numeric id, surfaces as IllegalStateException.
 */
package com.ixvirex.sdk.selfupdate;

import android.content.Context;
import android.content.pm.PackageInfo;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Properties;

/**
 * Builds the JSON requests UpdateApiClient sends. The channel (cp) and app id (td) come from
 * assets/channel; the key joins them as UpdateKey does, platform 1 being Android.
 */
class UpdateRequestFactory {
    static final int PLATFORM_ANDROID = 1;

    static JSONObject createUpdateRequest(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            Properties channel = channel(context);
            String appId = channel.getProperty("td", "").trim();
            // versionCode is added after create, so only the update request carries it.
            return create(context, appId, info.versionName, channel).put("versionCode", info.versionCode);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject createInappUpdateRequest(Context context, String appId, String versionName) {
        try {
            return create(context, appId, versionName, channel(context));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject create(Context context, String appId, String versionName, Properties channel) throws Exception {
        String channelId = channel.getProperty("cp", "").trim();
        return new JSONObject().put("package", context.getPackageName()).put("versionName", versionName)
                .put("channel", channelId).put("appId", appId)
                .put("key", new UpdateKey(Integer.parseInt(appId), PLATFORM_ANDROID, Integer.parseInt(channelId), versionName).toString());
    }

    private static Properties channel(Context context) throws Exception {
        Properties prop = new Properties();
        InputStream in = context.getAssets().open("channel");
        try {
            // Properties.load reads key=value lines as ISO-8859-1; the finally closes the asset
            // even when loading fails.
            prop.load(in);
        } finally {
            in.close();
        }
        return prop;
    }
}
