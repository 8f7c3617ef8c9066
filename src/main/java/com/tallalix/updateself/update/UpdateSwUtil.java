/*
 * Rations updates between packages using a count of calls kept in the UPDATE_INFO preferences,
 * shared by every package. Each call adds one. Nothing is allowed until the count reaches 15, and
 * within 10 minutes of boot the increment is undone. After that, each package gets its turn in a
 * fixed rotation.
 */
package com.tallalix.updateself.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

public class UpdateSwUtil {

    private static final String TAG = "UpdateSwUtil";

    public static final String UPDATE_INFO_FILE = "UPDATE_INFO";

    private static final int MIN_COUNT = 15;
    //wifi connect count
    private static final String KEY_WIFI_CONNECT_COUNT = "wifi_connect_count";

    // wifi connections between two packages' turns
    private static final int INTERVAL_COUNT = 3;

    // judge whether the package should update, based on the wifi connect count
    public static boolean judguUpdateByPkgName(Context context, UpdatePackage pkg) {

        int count = getSharedPreferencesInt(context, KEY_WIFI_CONNECT_COUNT, 0);
        count++;
        setSharedPreferences(context, KEY_WIFI_CONNECT_COUNT, count);

        if (count < MIN_COUNT) {
            // do nothing
            Log.d(TAG, "judguUpdateByPkgName MIN >count:" + count);
            return false;
        }

        //judge  power on > 10 MIN
        if (SystemClock.elapsedRealtime() < 10 * 60 * 1000) {
            Log.d(TAG, "judguUpdateByPkgName power on< 10 min return ");
            // Undoing the increment means calls made soon after boot don't move the rotation on.
            count--;
            setSharedPreferences(context, KEY_WIFI_CONNECT_COUNT, count);
            return false;
        }

        // PKG_MAX_COUNT has ordinal 5, so the cycle is 15 counts long and packages take turns 3
        // counts apart.
        int cycleLength = UpdatePackage.PKG_MAX_COUNT.ordinal() * INTERVAL_COUNT;
        int countmod = count % cycleLength;

        int pkgnum = pkg.ordinal();

        // Example: count 18 gives 18 mod 15 = 3, which matches ordinal 1, PKG_SECURITY_SERVICE.
        // Count 30 gives 0, which matches PKG_SECURITY_CENTER.
        if (countmod == INTERVAL_COUNT * pkgnum) {
            Log.d(TAG, "judguUpdateByPkgName update pkg:" + pkg);
            return true;
        } else {
            Log.d(TAG, "judguUpdateByPkgName no-update pkg:" + pkg + ",countmod:" + countmod + ",pkgnum:" + pkgnum);
        }

        return false;

    }

    private static void setSharedPreferences(Context context, String key, int values) {
        SharedPreferences sprefs = context.getSharedPreferences(UPDATE_INFO_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sprefs.edit();
        editor.putInt(key, values);
        editor.commit();
    }

    private static int getSharedPreferencesInt(Context context, String key, int defaultvalue) {
        SharedPreferences sprefs = context.getSharedPreferences(UPDATE_INFO_FILE, Context.MODE_PRIVATE);
        return sprefs.getInt(key, defaultvalue);

    }

    // add define all tallalix packages
    public static enum UpdatePackage {
        PKG_SECURITY_CENTER,
        PKG_SECURITY_SERVICE,
        PKG_ZHUOYI_ACCCOUNT,
        PKG_ZHUYI_XINGQU,
        PKG_ZHUOYI_PUBLIC_MODULE,
        /**
         * Marks the end of the list: its ordinal sets the cycle length, so new packages go before
         * it.
         */
        PKG_MAX_COUNT,
    }

}
