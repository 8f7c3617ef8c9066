/*
 * Resolves per-build settings for the update service from three sources: meta-data declared on
 * UpdateSelfService in the manifest (download path, APK name and query URL), a properties-format
 * asset named channel, and a raw resource looked up by name. The channel and customer IDs try the
 * asset first and fall back to a system property when the asset value is empty. Each lookup
 * reopens and reparses its source on every call, and nothing is cached.
 */
package com.tallalix.updateself.custom;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;

import com.tallalix.updateself.app.UpdateSelfService;
import com.tallalix.updateself.helper.Util;
import com.tallalix.updateself.util.CPResourceUtil;
import com.tallalix.updateself.util.StringUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Custom {
    /**
     * Meta-data key names read by getMeteData; they must match the names declared on
     * UpdateSelfService in the manifest.
     */
    public static final String APK_NAME = "UPDATESELF_APKNAME";
    private static final String APP_ID = "td";
    private static final String CHANNEL_ID = "cp";
    public static final String DOWNLOAD_PATH = "UPDATESELF_DOWNLOADPATH";
    private static String TAG = "Custom";
    public static final String UPDATE_DIR_PATH = "/TallalixUpdateSelf/";
    public static final String UPDATE_URL = "UPDATESELF_UPDATEURL";

    /**
     * getProductData runs twice when the asset has a value, once for the emptiness test and once
     * for the result, so the asset is opened and parsed twice; the fallback passes "" as the
     * property default.
     */
    public static String getChannelID(Context context) {
        // Prefer the assets channel file, fall back to the system property
        return StringUtils.isEmpty(getProductData(context, CHANNEL_ID))
                ? Util.getSystemProperty(context, "ro.build.freemeos_channel_no", "") : getProductData(context, CHANNEL_ID);
    }

    public static String getCustomID(Context context) {
        // Prefer the assets channel file, fall back to the system property
        return StringUtils.isEmpty(getProductData(context, APP_ID))
                ? Util.getSystemProperty(context, "ro.build.freemeos_customer_no", "") : getProductData(context, APP_ID);
    }

    public static String getDownloadPtah(Context context) {
        return getMeteData(context, DOWNLOAD_PATH);
    }

    public static String getAPKName(Context context) {
        return getMeteData(context, APK_NAME);
    }

    public static String getUpdateQueryUrl(Context context) {
        return getMeteData(context, UPDATE_URL);
    }


    /**
     * Reads the meta-data bundle of the UpdateSelfService manifest entry; the result is null when
     * the key is absent or the component cannot be found, so callers must handle null.
     */
    private static String getMeteData(Context context, String mete) {
        String value = null;
        try {
            ServiceInfo info = context.getPackageManager().getServiceInfo(new ComponentName(context, UpdateSelfService.class), PackageManager.GET_META_DATA);
            value = info.metaData.getString(mete);
            if (value == null) {
                value = null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Loads the raw resource that CPResourceUtil.getRAWId resolves for the name channel as a
     * properties file; a missing key or an IOException while reading gives "", and the finally
     * block closes the stream on both paths.
     */
    public static String getRawData(Context context, String key) {
        String value = "";
        Properties properties = new Properties();
        InputStream inputStream = null;
        try {
            inputStream = context.getResources().openRawResource(CPResourceUtil.getRAWId(context, "channel"));
            properties.load(inputStream);
            value = properties.getProperty(key, "");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return value;
    }

    /**
     * Returns the value for key from the asset named channel, or "" when the key is missing or the
     * asset cannot be opened or parsed. Every path closes the stream, and a close failure after a
     * good read keeps the value.
     */
    public static String getProductData(Context context, String key) {
        String data = "";
        Properties properties = new Properties();
        AssetManager assetManager = context.getResources().getAssets();
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(assetManager.open("channel"));
            properties.load(dis);
            data = properties.getProperty(key, "");
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e3) {
            e3.printStackTrace();
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    data = "";
                }
            }
        } catch (Throwable t) {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            throw t;
        }
        return data;
    }
}
