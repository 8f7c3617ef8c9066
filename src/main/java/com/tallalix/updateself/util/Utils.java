/*
 * Static device and app helpers: device identifiers read from the telephony and Wi-Fi services,
 * the first local IPv4 address, activity launching that catches launch failures, the app's version
 * from PackageManager, and human-readable byte sizes. The identifier getters share public static
 * fields that start at default values; the IMEI and Wi-Fi MAC getters return the stored value once
 * it differs from its default, while the IMSI and LAC getters query again on every call. Errors
 * from system services are swallowed, so a failed read leaves the previous or default value.
 */
package com.tallalix.updateself.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.tallalix.updateself.helper.Logcat;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.DecimalFormat;
import java.util.Enumeration;

@SuppressWarnings("unused")
public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    public static final String URL_HTTPS_HEAD = "https://";
    public static final String URL_HTTP_HEAD = "http://";

    /**
     * These defaults double as the "not read yet" markers that the IMEI and Wi-Fi MAC getters
     * compare against before querying the system again.
     */
    public static final String DEFAULT_IMEI = "012345678912345";
    public static final String DEFAULT_IMSI = "";
    public static final int DEFAULT_LAC = -1;
    public static final String DEFAULT_WIFI_MAC = "TYDTECHDEFAULTWIFIMAC";
    public static final String DEFAULT_UA_ID = "h3";

    /**
     * Public and mutable, so whatever is stored here, by these getters or by other code, is what
     * later calls return.
     */
    public static String sImei = DEFAULT_IMEI;
    public static String sImsi = DEFAULT_IMSI;
    public static int sLac = DEFAULT_LAC;
    public static String sWifiMac = DEFAULT_WIFI_MAC;

    public static final float ONE_KB = 1024;
    public static final float ONE_MB = ONE_KB * 1024;
    public static final float ONE_GB = ONE_MB * 1024;
    /**
     * The pattern always prints two decimals and at least one integer digit, e.g. 1.5 becomes
     * "1.50".
     */
    public static final String SIZE_FORMAT_STR = "###0.00";
    public static final DecimalFormat SIZE_FORMAT = new DecimalFormat(
            SIZE_FORMAT_STR);

    public static String getWifiMacAddr(Context context) {
        // Returns the stored MAC once a real value has been read, skipping the WifiManager call.
        if (!sWifiMac.equals(DEFAULT_WIFI_MAC))
            return sWifiMac;
        try {
            WifiManager wifiManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // A null MAC leaves the stored value unchanged; an empty one is replaced with the
            // default below.
            if (wifiInfo.getMacAddress() != null) {
                sWifiMac = wifiInfo.getMacAddress();
            }
        } catch (Exception e) {
            // ignore it
        }
        if (TextUtils.isEmpty(sWifiMac)) {
            sWifiMac = DEFAULT_WIFI_MAC;
        }
        return sWifiMac;
    }

    /**
     * Walks every interface and address in enumeration order and returns the first IPv4 address
     * that is not loopback; IPv6 addresses are skipped. If none is found or enumeration throws,
     * the loopback string below is returned.
     */
    public static String getLocalIp() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()
                            && (inetAddress instanceof Inet4Address)) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
            // ignore it
        }
        return "127.0.0.1";

    }

    public static String getImsi(Context context) {

        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // A SecurityException here, for example without phone-state permission, is caught and
            // sImsi keeps its previous value; a null result becomes the empty default.
            sImsi = tm.getSubscriberId();
        } catch (Exception ex) {
            // ignore it
        }
        if (sImsi == null) {
            sImsi = DEFAULT_IMSI;
        }
        return sImsi;
    }

    public static String getImei(Context context) {
        if (!sImei.equals(DEFAULT_IMEI))
            return sImei;

        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A null or empty id from the service falls back to DEFAULT_IMEI, so the next call
            // will query again.
            sImei = tm.getDeviceId();
        } catch (Exception e) {
            // ignore it
        }
        if (TextUtils.isEmpty(sImei)) {
            sImei = DEFAULT_IMEI;
        }
        return sImei;
    }

    public static int getLAC(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // The cast fails when the cell location is not a GSM location, and a null location
            // fails on getLac; both are caught, leaving sLac at its previous value, initially -1.
            GsmCellLocation location = (GsmCellLocation) tm
                    .getCellLocation();
            sLac = location.getLac();
        } catch (Exception ex) {
            // ignore it
        }

        if (sLac == DEFAULT_LAC) {
            sLac = DEFAULT_LAC;
        }
        return sLac;
    }

    public static void startTrueBrowser(Context context, String url) {
        // A null or empty url does nothing; the url is passed as the log tag.
        if (!TextUtils.isEmpty(url)) {
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivitySafely(context, it, url);
        }
    }

    public static final void downloadApp(Context context, String url) {
        try {
            Intent webIntent = new Intent(Intent.ACTION_VIEW);
            webIntent.setData(Uri.parse(url));
            // NEW_TASK lets the activity be started from a non-Activity context; only
            // ActivityNotFoundException is caught here.
            webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(webIntent);
        } catch (ActivityNotFoundException ex) {
            // ignore it
        }
    }

    public static boolean startActivitySafely(Context context, Intent intent, Object tag) {
        return startActivitySafely(context, intent, tag, null);
    }

    public static boolean startActivitySafely(Context context, Intent intent, Object tag, Runnable runOnFailed) {
        // Modifies the caller's intent by adding NEW_TASK before launching.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (SecurityException e) {
            Logcat.e(TAG, "Launcher does not have the permission to launch " + intent +
                            ". Make sure to create a MAIN intent-filter for the corresponding activity " +
                            "or use the exported attribute for this activity. "
                            + "tag=" + tag + " intent=" + intent,
                    e);
        } catch (ActivityNotFoundException e) {
            // The fallback runs before logging, and only when no activity can handle the intent.
            if (runOnFailed != null) {
                runOnFailed.run();
            }
            Logcat.e(TAG, "Unable to launch. tag=" + tag + " intent=" + intent, e);
        }
        return false;
    }

    /**
     * Whether the hot apps module is enabled.
     */
    public static boolean getHotAppsEnabled(Context context) {
        return true;
    }

    public static String getAppVersionName(Context context) {
        // Stays "" when the package lookup throws.
        String versionName = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (Exception e) {
            Logcat.e(TAG, "Exception", e);
        }
        return versionName;
    }

    public static int getAppVersionCode(Context context) {
        // Stays 0 when the package lookup throws.
        int versionCode = 0;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (Exception e) {
            Logcat.e(TAG, "Exception", e);
        }
        return versionCode;
    }

    /**
     * @return current OS version, or 0 if version cannot be got.
     */
    public static int getAndroidOSVersion() {
        int osVersion = 0;
        try {
            // Build.VERSION.SDK is the API level as a string; if it does not parse, 0 is returned.
            osVersion = Integer.valueOf(Build.VERSION.SDK);
        } catch (NumberFormatException e) {

        }
        return osVersion;

    }

    /**
     * Picks the largest unit the size fits below and divides by it: 1023 gives "1023B", 1536 gives
     * "1.50KB", 5 * 1024^3 gives "5.00GB", and 20 GB or more gives "20GB+". A negative size falls
     * into the first branch, e.g. -5 gives "-5B".
     */
    public static String formatSize(long size) {
        if (size < ONE_KB) {
            return String.valueOf(size) + "B";
        } else if (size < ONE_MB) {
            return SIZE_FORMAT.format(size / (double) ONE_KB) + "KB";
        } else if (size < ONE_GB) {
            return SIZE_FORMAT.format(size / (double) ONE_MB) + "MB";
        } else if (size < ONE_GB * 20) {
            return SIZE_FORMAT.format(size / (double) ONE_GB) + "GB";
        } else {
            return "20GB+";
        }
    }
}
