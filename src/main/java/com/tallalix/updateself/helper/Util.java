/*
 * Provides static helpers for an app that updates itself: it finds the download location on
 * external storage, classifies the current network, reads system build values through reflection,
 * hashes files, installs an APK with the package manager shell command, and stores update state in
 * two SharedPreferences files. Each preference accessor opens its file once and then reuses the
 * cached handle, so whichever Context reaches it first supplies that handle for the rest of the
 * process. getNewInfo reads back what saveNewInfo stored and compares it with the installed
 * versionCode to decide whether an update is pending.
 */
package com.tallalix.updateself.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.tallalix.updateself.custom.Custom;
import com.tallalix.updateself.download.DownloadInfo;
import com.tallalix.updateself.download.HttpManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Util {
    
    /**
     * Log tag used by most log calls in this class; the install result lines log under the method
     * name instead.
     */
    public static final String TAG = "updateSelf";
    /**
     * Name of the preferences file that holds every per-app flag below except the new-update
     * record, which lives in SP_NEW_INFO.
     */
    public static final String SP_UPDATE_SELF = "updateSelfSp";
    /**
     * Lazily opened handle to SP_UPDATE_SELF, shared by all the get, save and clear methods; each
     * one opens it only while it is still null.
     */
    private static SharedPreferences mSharedPref = null;
    
    public static String getSdcardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
    
    /**
     * The result is the external storage root followed directly by whatever Custom returns, with
     * no separator added here, so that value must begin with its own separator.
     */
    public static String getDownloadPath(Context mContext) {
        return getSdcardPath() + Custom.getDownloadPtah(mContext);
    }
    
    /**
     * File.length() returns 0 for a file that does not exist, so 0 can mean either no partial
     * download or an empty file.
     */
    public static long getDownloadFileSize(Context context, String fileName) {
        File file = Util.getDownloadFile(context, fileName);
        return file.length();
    }
    
    /**
     * Joins the download directory and the file name with the platform separator; the file itself
     * is not created or checked.
     */
    public static File getDownloadFile(Context context, String fileName) {
        return new File(getDownloadPath(context) + File.separator + fileName);
    }
    
    /**
     * Sentinel compared against the raw platform type that getCurrNetworkType returns; it is -1 so
     * it cannot match any real ConnectivityManager type.
     */
    private static final int NO_NETWORK_AVAILABLE = -1;
    /**
     * The values from 0 to 5 are this class's own codes, returned only by getNetType; they are not
     * ConnectivityManager types.
     */
    public static final int NETWORK_DISABLE = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;
    public static final int TYPE_CHN_UNICOM_WAP = 3;
    public static final int TYPE_WIMAX = 4;
    public static final int TYPE_UNKNOWN = 5;
    
    /**
     * Scans every network the platform reports and keeps the type of the last one that is both
     * connected and available; the result is a raw ConnectivityManager type, or -1 when none
     * qualifies or the manager or list is missing.
     */
    private static int getCurrNetworkType(Context context) {
        
        int currNetType = NO_NETWORK_AVAILABLE;
        
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        
        if (cm == null) {
            Logcat.e(TAG, "getAvailableNetworkType(): connectivity manager is null");
        } else {
            NetworkInfo[] infos = cm.getAllNetworkInfo();
            if (infos == null) {
                Logcat.e(TAG, "getAvailableNetworkType(): network infos is null");
            } else {
                // When several networks are up, the later array entry overwrites the earlier one,
                // so the result follows the platform's array order, not any notion of preference.
                for (NetworkInfo info : infos) {
                    if (info.isConnected() && info.isAvailable()) {
                        currNetType = info.getType();
                    }
                }
            }
        }
        
        return currNetType;
    }
    
    /**
     * APN names compared against the active mobile network's extra info to pick
     * TYPE_CHN_UNICOM_WAP instead of TYPE_MOBILE.
     */
    private static final String CHN_UNICOM_3GWAP = "3gwap";
    private static final String CHN_UNICOM_WAP = "uniwap";
    
    /**
     * Maps the active network to this class's codes: NETWORK_DISABLE when there is none or it is
     * unavailable, otherwise a code chosen by platform type.
     */
    public static int getNetType(Context context) {
        int netType = NETWORK_DISABLE;
        
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        
        // An active but unavailable network also yields NETWORK_DISABLE, because netType keeps its
        // starting value.
        if (info != null && info.isAvailable()) {
            switch (info.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    // The APN comparison is case sensitive and null safe, since equals is called
                    // on the constant; a null extra info falls through to TYPE_MOBILE.
                    String apn = info.getExtraInfo();
                    // For example, an HIPRI mobile connection reporting an extra info equal to
                    // CHN_UNICOM_WAP returns 3, so isMobileActive is false for it even though it
                    // is a mobile link.
                    if (CHN_UNICOM_3GWAP.equals(apn) || CHN_UNICOM_WAP.equals(apn)) {
                        netType = TYPE_CHN_UNICOM_WAP;
                    } else {
                        netType = TYPE_MOBILE;
                    }
                    break;
                
                case ConnectivityManager.TYPE_WIFI:
                    netType = TYPE_WIFI;
                    break;
                
                case ConnectivityManager.TYPE_WIMAX:
                    netType = TYPE_WIMAX;
                    break;
                
                default:
                    netType = TYPE_UNKNOWN;
                    break;
            }
        }
        
        return netType;
    }
    
    /**
     * True only for the plain TYPE_MOBILE code, so mobile links on either listed APN do not count.
     */
    public static boolean isMobileActive(Context context) {
        return getNetType(context) == TYPE_MOBILE;
    }
    
    public static boolean isWifiActive(Context context) {
        return getNetType(context) == TYPE_WIFI;
    }
    
    /**
     * True for any active, available network, including TYPE_UNKNOWN and TYPE_WIMAX.
     */
    public static boolean isNetEnable(Context context) {
        return getNetType(context) != NETWORK_DISABLE;
    }
    
    /**
     * Unlike isNetEnable, this looks at every network rather than only the active one.
     */
    public static boolean isCurrNetworkAvailable(Context context) {
        return getCurrNetworkType(context) != NO_NETWORK_AVAILABLE;
    }
    
    /**
     * Compares against the platform constant because getCurrNetworkType returns raw
     * ConnectivityManager types, not this class's codes.
     */
    public static boolean isCurrWifiAvailable(Context context) {
        final int currNetType = Util.getCurrNetworkType(context);
        return currNetType == ConnectivityManager.TYPE_WIFI;
    }
    
    /**
     * Return values of checkSdcardIsAvailable.
     */
    public static class SdcardState {
        /* 0, sdcard lose or unmounted */
        public static final int STATE_LOSE = 0;
        
        /* 1, sdcard ready, has enough space to save data */
        public static final int STATE_OK = 1;
        
        /* 2, sdcard ready, but no enough space to save data */
        public static final int STATE_INSUFFICIENT = 2;
    }
    
    
    // Reads the FREEMEOS version field via reflection
    public static String  isTallalixOs() {
        // Starts empty so that any reflection failure, such as the field being absent on this
        // build, returns an empty string.
        String tallalixVersion = "";
        try {
            // getDeclaredField throws NoSuchFieldException when the field is missing, which the
            // catch below turns into the empty result.
            Field field = Build.VERSION.class.getDeclaredField("FREEMEOS");
            field.setAccessible(true);
            
            Build.VERSION tallalixBuild = new Build.VERSION();
            // toString throws if the field value is null, and that case also ends in the catch and
            // returns an empty string.
            tallalixVersion = field.get(tallalixBuild).toString();
            Logcat.i(TAG, "updatetext tallalixVersion = " + tallalixVersion);
            return  tallalixVersion;
        } catch (Exception e) {
            return  tallalixVersion;
        }
    }
    /**
     * Calls the declared method getTallalixOSLabel on Build by reflection and normalizes its
     * result with exUpperChangeLower; an empty string comes back when the call fails or returns
     * nothing.
     */
    public static String getTallalixLable() {
        String tallalixLable = "";
        try {
            Method method =
            Build.class.getDeclaredMethod("getTallalixOSLabel");
            // The Build.VERSION instance is only passed as the receiver for invoke.
            Build.VERSION tallalixBuild = new Build.VERSION();
            if (method != null) {
                method.setAccessible(true);
                tallalixLable = (String) method.invoke(tallalixBuild);
                Logcat.i(TAG, "updatetext tallalixLable = " + tallalixLable);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Normalization is skipped for null or empty results, so a null result from invoke stays
        // null here.
        if (!TextUtils.isEmpty(tallalixLable)) {
            tallalixLable = exUpperChangeLower(tallalixLable);
        }
        Logcat.i(TAG, "tallalixLable = " + tallalixLable);
        return  tallalixLable;
    }
    
    /**
     * Keeps only letters, lowercasing the upper-case ones and dropping digits, spaces and
     * punctuation; for example "Ab 1C-d" becomes "abcd". A null input gives an empty string.
     */
    public static String exUpperChangeLower(String str) {
        StringBuffer sb = new StringBuffer();
        if (str != null) {
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                if (Character.isUpperCase(c)) {
                    sb.append(Character.toLowerCase(c));
                } else if (Character.isLowerCase(c)) {
                    sb.append(c);
                }
            }
        } 
        return sb.toString();
    }
    
    /**
     * Reads a system property through the platform's SystemProperties.get(String, String), loaded
     * by name through the context's class loader; any failure during lookup or the call returns
     * defaultValue unchanged.
     */
    public static String getSystemProperty(Context mContext, String key, String defaultValue) {
        String retVal = defaultValue;
        try {
            // Loading by name avoids a compile-time reference to the class; the static method is
            // then invoked with the Class object as receiver.
            Class<?> SystemProperties = mContext.getClassLoader().loadClass(
                    "android.os.SystemProperties");
            Class<?>[] typeArgs = new Class[2];
            typeArgs[0] = String.class;
            typeArgs[1] = String.class;
            Method get = SystemProperties.getMethod("get",
                    typeArgs);
            Object[] valueArgs = new Object[2];
            valueArgs[0] = new String(key);
            // new String(defaultValue) throws for a null default, and that NullPointerException is
            // caught below, so the method returns the null default in that case.
            valueArgs[1] = new String(defaultValue);
            
            retVal = (String) (get.invoke(SystemProperties, valueArgs));
         
        } catch (Exception e) {
            retVal = defaultValue;
        }
        return retVal;
    }

    /**
     * Returns a byte code: 3 when there is no active network or when it is WiFi or any type other
     * than mobile; for mobile, 2 for the four listed subtypes and 1 for every other subtype.
     */
    public static byte getNetworkType(Context context) {
        byte netType = 3;
        ConnectivityManager connectMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectMgr.getActiveNetworkInfo();
        if (networkInfo == null) {
            return netType;
        }
        int nType = networkInfo.getType();
        if (nType == ConnectivityManager.TYPE_MOBILE) {
            int subtype = networkInfo.getSubtype();
            // For example, an active mobile network with subtype HSDPA returns 2, while the same
            // network on any unlisted subtype returns 1.
            switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                netType = 2;
                break;
            default:
                netType = 1;
                break;
            }
        } else if (nType == ConnectivityManager.TYPE_WIFI) {
            netType = 3;
        }
        return netType;
    }
    
    /**
     * Returns 1 for WiFi, 2 for mobile, and 0 both when there is no active network and for any
     * other network type.
     */
    public static int isNetworkTypeForMobile(Context context) {
        ConnectivityManager connectMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectMgr.getActiveNetworkInfo();
        if (networkInfo == null) {
            return 0;
        }
        int nType = networkInfo.getType();
        if (nType == ConnectivityManager.TYPE_WIFI) {
            return 1;
        } else if (nType == ConnectivityManager.TYPE_MOBILE) {
            return 2;
        }
        return 0;
    }
    
    
    /**
     * Tracks switches between WiFi and mobile by comparing the active network with the state last
     * saved under KEY_LAST_NETWORK_STATE, updating that state as it goes. It returns 1 when the
     * network has just become mobile, 0 when connected without such a switch, and 2 when there is
     * no active network.
     */
    public static int isWifiToMobileNt(Context context) {
        ConnectivityManager connectMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectMgr.getActiveNetworkInfo();
        String lastNetworkState  = getLastNetworkState(context);
        if (networkInfo != null) {
            // First call with nothing saved: a mobile network counts as a switch and returns 1,
            // and any other type is saved as "wifi" and returns 0.
            if (lastNetworkState == null) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    saveLastNetworkState(context, "mobile");
                    return 1;
                } else {
                    saveLastNetworkState(context, "wifi");
                    return 0;
                } 
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                // Moving from mobile back to WiFi is recorded but reported as 0, so only the
                // WiFi-to-mobile direction returns 1.
                if ("mobile".equals(lastNetworkState)) {
                    saveLastNetworkState(context, "wifi");
                }
                return 0;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                // With "wifi" saved and a mobile network active, this saves "mobile" and returns
                // 1; a second call on mobile then finds "mobile" and returns 0.
                if ("wifi".equals(lastNetworkState)) {
                    saveLastNetworkState(context, "mobile");
                    return 1;
                }
                return 0;
            }
        }
        // Also reached when a state is saved and the active network is neither WiFi nor mobile;
        // the saved state is left unchanged then.
        return 2;
    }
    
    /**
     * Returns null when the package is not installed, after printing the NameNotFoundException;
     * callers must check for null.
     */
    public static PackageInfo getPackageInfo(Context context, String pName) {
        PackageInfo pinfo = null;
        try {
            pinfo = context.getPackageManager().getPackageInfo(pName,
                    PackageManager.GET_CONFIGURATIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pinfo;
    }
    
    /**
     * On API levels above LOLLIPOP this uses Context.getBasePackageName, otherwise the public
     * getPackageName.
     */
    public static String getPackageName(Context context) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            return context.getBasePackageName();
        }
        return context.getPackageName();
    }
    
    /**
     * True only when the external storage state is exactly MEDIA_MOUNTED, so read-only mounted
     * storage returns false.
     */
    public static boolean isSdcardAvailable(Context context) {
        boolean res = false;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
           res = true;
        } 
        Logcat.i(TAG, "isSdcardAvailable(): " + res);
        return res;
    }

        /**
         * Runs "pm install -r" on the given file and waits for the command to finish by reading
         * its output. Success is decided only by standard output starting with "Success"; any
         * exception or other output returns false.
         */
        public static boolean backgroundInstallAPK(File file) {
        Logcat.i(TAG, "install apk background, file:" + file.getPath());
        boolean result = false;
        String installString = null;
        // "-r" asks the package manager to replace an existing installation of the same package.
        String[] installCmd = { "pm", "install", "-r", file.getPath() };
        ProcessBuilder processBuilder=new ProcessBuilder(installCmd);
        Process process = null;
        InputStream errIs=null;
        InputStream inIs=null;
        
        try {
            // baos collects standard error, a newline, then standard output for the log line,
            // while baosRet keeps only standard output for the success check.
            ByteArrayOutputStream baos=new ByteArrayOutputStream();
            int read=0;
            ByteArrayOutputStream baosRet=new ByteArrayOutputStream();
            process=processBuilder.start();
            errIs=process.getErrorStream();
            // Standard error is read to its end before standard output is read, so the process has
            // closed its error stream by the time standard output is examined.
            while((read=errIs.read())!=-1){
               baos.write(read);
            }
            baos.write('\n');
            inIs=process.getInputStream();
            while((read=inIs.read())!=-1){
               baosRet.write(read);
               baos.write(read);
            }
            // installString stays null if starting the process or reading its output throws, which
            // makes the result false below.
            installString = new String(baosRet.toByteArray());
            Logcat.i(TAG, "install result:" + new String(baos.toByteArray()));
        } catch (Exception e) {
            Logcat.i(TAG, "install exception:" + e.toString());
            e.printStackTrace();
        }
        finally{
            // Both streams are closed and the process destroyed on every path, including after an
            // exception.
            try {
                if(errIs!=null){
                    errIs.close();
                }
                if(inIs!=null){
                    inIs.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(process!=null){
                process.destroy();
            }
        }
        
        if (installString != null && installString.startsWith("Success")) {
            result = true;
            Logcat.i("backgroundInstallAPK()", "install success");
        } else {
            Logcat.i("backgroundInstallAPK()", "install failed");
        }
        return result;
    }
    
    /**
     * Checks that external storage is mounted and has at least miniSize bytes free, returning one
     * of the SdcardState codes.
     */
    public static int checkSdcardIsAvailable(Context context, long miniSize) {
        
        Logcat.i(TAG, "checkSdcardIsAvailable(): miniSize = " + miniSize);
        
        int state = SdcardState.STATE_LOSE;
        
        if (!isSdcardAvailable(context)) {
            return state;
        }
        
        String sdcardPath = getSdcardPath();
        // Either early return leaves the result at STATE_LOSE.
        if (sdcardPath == null) {
            return state;
        }
        
        StatFs stat = new StatFs(sdcardPath);
        long blockSize = stat.getBlockSize();
        long avaliableBlocks = stat.getAvailableBlocks();
        
        // Free space is block size times available blocks; for example 4096 bytes times 25000
        // blocks gives 102400000 bytes, so a miniSize of 200000000 yields STATE_INSUFFICIENT.
        long availableSize = blockSize * avaliableBlocks;
        
        // A free size exactly equal to miniSize counts as enough and yields STATE_OK.
        if (availableSize < miniSize) {
            state = SdcardState.STATE_INSUFFICIENT;
            Logcat.i(TAG, "checkSdcardIsAvailable(): miniSize = " + miniSize);
        } else {
            state = SdcardState.STATE_OK;
        }
        
        return state;
    }
    
    /**
     * Computes the MD5 digest of the named file as lowercase hex, or returns null if the file
     * cannot be opened or read.
     */
    public static String getFileMd5(String fname) {
        
        FileInputStream fis = null;
        String ret = null;
        StringBuffer mBuffer = new StringBuffer();
        
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(fname);
            
            byte[] buffer =null;
            // The file is fed to the digest in chunks of up to 1 MiB, so files of any size are
            // hashed without loading them whole.
            buffer = new byte[1024 * 1024];
            int length = -1;
            while ((length = fis.read(buffer)) != -1) {
                md.update(buffer, 0, length);
            }
            
            byte[] digest = md.digest();
            if (digest == null) {
                return null;
            }
            for (int i = 0; i < digest.length; i++) {
                // Masking with 0xff turns the signed byte into 0 to 255 before conversion;
                // otherwise negative bytes would produce long hex strings.
                int value = digest[i] & 0xff;
                String hex = Integer.toHexString(value);
                // A one-digit value gets a leading zero; for example byte 0x0a becomes "0a", so
                // the 16 digest bytes always give 32 characters.
                if (hex.length() == 1) {
                    mBuffer.append("0");
                }
                mBuffer.append(hex);
            }
            ret = mBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed on both the success and failure paths.
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }
        return ret;
    }
    
    /************************File SharedPreferences*******************************/
    
    
    private static final String KEY_SAVE_VERSION         = "save_version";
    private static final String KEY_FIRST_ENTER          = "first_enter";
    private static final String KEY_LAUNCHER_ACITIVITY   = "launcher_acitivty";
    private static final String KEY_ENTER_STATE          = "enter_state";
    private static final String KEY_USE_APP_SMALLICON    = "use_default_icon";
    private static final String KEY_APP_SHOW_NAME        = "app_show_name";
    private static final String KEY_DIALOG_VISIBLE       = "dialog_visible";
    private static final String KEY_HTTP_TIMEOUT         = "http_timeout";
    private static final String KEY_DOWNLOAD_SIZE        = "download_size";
    private static final String KEY_PROGRESS_PID         = "progress_pid";
    private static final String KEY_AUTO_UPDATE          = "auto_update";
    private static final String KEY_DOWNLOAD_PATH        = "download_path";
    private static final String KEY_LAST_NETWORK_STATE   = "lastNTState";
    private static final String KEY_DOWNINFO_STR         = "downInfoStr";
    private static final String KEY_TIME_STAMP           = "key_query_last_time";
    private static final String KEY_APP_TYPE             = "app_type";
    
    /**
     * Returns -1 when no version has been saved.
     */
    public static int getOldVersion(Context context) {
        if (mSharedPref  == null) {
            mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
        }
        return mSharedPref.getInt(KEY_SAVE_VERSION, -1);
    }
    
    public static void saveOldVersion(Context context, int verison) {
        if (mSharedPref == null) {
            mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putInt(KEY_SAVE_VERSION, verison);
        editor.commit();
    }
    

    
    public static void clearOldVersion(Context context) {
        if (mSharedPref == null) {
            mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.remove(KEY_SAVE_VERSION);
        editor.commit();
    }
    
    public static boolean getFirstEnter(Context context) {
       
        if (mSharedPref == null) {
            mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
        }
        // Defaults to false when the key is absent.
        return mSharedPref.getBoolean(KEY_FIRST_ENTER, false);
    }
    
    public static void saveFirstEnter(Context context, boolean isEntry) {
        if (mSharedPref == null) {
            mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean(KEY_FIRST_ENTER, isEntry);
        editor.commit();
    }
    
    public static void clearFirstEnter(Context context) {
        if (mSharedPref == null) {
            mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.remove(KEY_FIRST_ENTER);
        editor.commit();
    }
    
    public static String getLauncherActivity(Context context) {
        if (mSharedPref == null) {
            mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
        }
        // Returns an empty string, not null, when nothing has been saved.
        return mSharedPref.getString(KEY_LAUNCHER_ACITIVITY, "");
    }
    
    public static void saveLauncherActivity(Context context, String launcher) {
        if (mSharedPref == null) {
            mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString(KEY_LAUNCHER_ACITIVITY, launcher);
        editor.commit();
    }
    
    public static void clearLauncherActivity(Context context) {
        if (mSharedPref == null) {
            mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.remove(KEY_LAUNCHER_ACITIVITY);
        editor.commit();
    }
    
    /**
     * Defaults to true when KEY_APP_TYPE has never been saved or has been cleared.
     */
    public static boolean isAppIsServices(Context context) {
        if (mSharedPref == null) {
            mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
        }
        return mSharedPref.getBoolean(KEY_APP_TYPE, true);
    }
    
    public static void saveAppType(Context context, boolean isServices) {
        if (mSharedPref == null) {
            mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean(KEY_APP_TYPE, isServices);
        editor.commit();
    }
    
    public static void clearAppType(Context context) {
        if (mSharedPref == null) {
            mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.remove(KEY_APP_TYPE);
        editor.commit();
    }
    
    /**
     * Reads KEY_ENTER_STATE, which is separate from the KEY_FIRST_ENTER flag read by
     * getFirstEnter.
     */
    public static boolean getEnrtyInfo(Context context) {
        if (mSharedPref == null) {
            mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
        }
        return mSharedPref.getBoolean(KEY_ENTER_STATE, false);
    }
    
    public static void saveEnrtyInfo(Context context, boolean isEntry) {
        if (mSharedPref == null) {
            mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean(KEY_ENTER_STATE, isEntry);
        editor.commit();
    }
    
    public static void clearEnrtyInfo(Context context) {
        if (mSharedPref == null) {
            mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.remove(KEY_ENTER_STATE);
        editor.commit();
    }
    
    /**
     * Returns -1 when no icon id has been saved.
     */
    public static int readDefaultIcon(Context context) {
        if (mSharedPref == null) {
            mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
        }
        return mSharedPref.getInt(KEY_USE_APP_SMALLICON, -1);
    }
    
    public static void saveDefaultIcon(Context context, int id) {
        if (mSharedPref == null) {
            mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putInt(KEY_USE_APP_SMALLICON, id);
        editor.commit();
    }
    
    public static void clearDefaultIcon(Context context) {
        if (mSharedPref == null) {
            mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.remove(KEY_USE_APP_SMALLICON);
        editor.commit();
    }
    
    public static String getAppName(Context context) {
       
        if (mSharedPref == null) {
            mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
        }
        // Returns an empty string when no name has been saved.
        return mSharedPref.getString(KEY_APP_SHOW_NAME, "");
    }
    
    public static void saveAppName(Context context, String appNmae) {
        if (mSharedPref == null) {
            mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString(KEY_APP_SHOW_NAME, appNmae);
        editor.commit();
    }
    
    public static void clearAppName(Context context) {
        if (mSharedPref == null) {
            mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.remove(KEY_APP_SHOW_NAME);
        editor.commit();
    }
    
    public static boolean getDialogVisible(Context context) {
        
        if (mSharedPref == null) {
            mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
        }
        return mSharedPref.getBoolean(KEY_DIALOG_VISIBLE, false);
    }
    
    public static void saveDialogVisible(Context context, boolean isVisible) {
        
        if (mSharedPref == null) {
            mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean(KEY_DIALOG_VISIBLE, isVisible);
        editor.commit();
    }
    
    public static void clearDialogVisible(Context context) {
        if (mSharedPref == null) {
            mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.remove(KEY_DIALOG_VISIBLE);
        editor.commit();
    }
    
    
    /**
     * Reads a stored flag under KEY_HTTP_TIMEOUT, defaulting to false; it does not measure any
     * elapsed time.
     */
    public static boolean isTimeout(Context context) {
        
        if (mSharedPref == null) {
            mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
        }
        return mSharedPref.getBoolean(KEY_HTTP_TIMEOUT, false);
    }
    
    public static void saveTimeout(Context context, boolean isTimeout) {
        
        if (mSharedPref == null) {
            mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean(KEY_HTTP_TIMEOUT, isTimeout);
        editor.commit();
    }
    
    public static void clearTimeout(Context context) {
        if (mSharedPref == null) {
            mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.remove(KEY_HTTP_TIMEOUT);
        editor.commit();
    }

    public static int getDownloadSize(Context context) {
        
        if (mSharedPref == null) {
            mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
        }
        // Defaults to 0 when no size has been saved.
        return mSharedPref.getInt(KEY_DOWNLOAD_SIZE, 0);
    }
    
    public static void saveDownloadSize(Context context, int size) {
        
        if (mSharedPref == null) {
            mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putInt(KEY_DOWNLOAD_SIZE, size);
        editor.commit();
    }
    
    public static void clearDownloadSize(Context context) {
        if (mSharedPref == null) {
            mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.remove(KEY_DOWNLOAD_SIZE);
        editor.commit();
    }

    public static int getProgressPid(Context context) {
        
        if (mSharedPref == null) {
            mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
        }
        // Defaults to -1 when no pid has been saved.
        return mSharedPref.getInt(KEY_PROGRESS_PID, -1);
    }
    
    
    public static void saveProgressPid(Context context, int pid) {
        
        if (mSharedPref == null) {
            mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putInt(KEY_PROGRESS_PID, pid);
        editor.commit();
    }
    
    public static void clearProgressPid(Context context) {
        if (mSharedPref == null) {
            mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.remove(KEY_PROGRESS_PID);
        editor.commit();
    }
    
   
    /**
     * Defaults to true, so automatic updating counts as on until setAutoUpdate stores false.
     */
    public static boolean isAutoUpdate(Context context) {
       
        if (mSharedPref == null) {
            mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
        }
        return mSharedPref.getBoolean(KEY_AUTO_UPDATE, true);
    }
    
    public static void setAutoUpdate(Context context, boolean state) {
        
        if (mSharedPref == null) {
            mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean(KEY_AUTO_UPDATE, state);
        editor.commit();
    }
    
    public static void clearAutoUpdate(Context context) {
        if (mSharedPref == null) {
            mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.remove(KEY_AUTO_UPDATE);
        editor.commit();
    }
    
    public static String getSaveDownloadPath(Context context) {
       
        if (mSharedPref == null) {
            mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
        }
        // Returns an empty string when no path has been saved; this is the stored path, separate
        // from the computed getDownloadPath.
        return mSharedPref.getString(KEY_DOWNLOAD_PATH, "");
    }
    
    public static void setDownloadPath(Context context, String path) {
        
        if (mSharedPref == null) {
            mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString(KEY_DOWNLOAD_PATH, path);
        editor.commit();
    }
    
    public static void clearDownloadPath(Context context) {
        if (mSharedPref == null) {
            mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.remove(KEY_DOWNLOAD_PATH);
        editor.commit();
    }
    /**
     * A null state is ignored and leaves the previously saved value in place.
     */
    public static void saveLastNetworkState(Context context, String info) {
        if (info != null) {
            if (mSharedPref == null) {
                mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
            }
            SharedPreferences.Editor editor = mSharedPref.edit();
            editor.putString(KEY_LAST_NETWORK_STATE, info);
            editor.commit();
        }
        
    }
    
    public static String getLastNetworkState(Context context) {
        
        if (mSharedPref == null) {
            mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
        }
        // Defaults to null rather than an empty string; isWifiToMobileNt relies on null to detect
        // its first call.
        return mSharedPref.getString(KEY_LAST_NETWORK_STATE, null);
    }
    
    public static void saveDownloadInfo(Context context, DownloadInfo info) {
        
        if (mSharedPref == null) {
            mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = mSharedPref.edit();
        // The DownloadInfo is stored as the single string its getDownloadInfoStr returns, which
        // getDownloadInfo passes back to the DownloadInfo constructor.
        editor.putString(KEY_DOWNINFO_STR, info.getDownloadInfoStr());
        editor.commit();
    }
    
    public static void clearDownloadInfo(Context context) {
        
        if (mSharedPref == null) {
            mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.remove(KEY_DOWNINFO_STR);
        editor.commit();
    }
    
    /**
     * Returns null when no download info has been saved, otherwise a DownloadInfo rebuilt from the
     * stored string.
     */
    public static DownloadInfo getDownloadInfo(Context context) {
        
        DownloadInfo info = null;
        if (mSharedPref == null) {
            mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
        }
        String infoStr = mSharedPref.getString(KEY_DOWNINFO_STR, null);
        if (infoStr != null) {
            info = new DownloadInfo(infoStr);
        }
        
        return info;
    }
    
    
    
    /**
     * Returns the stored update record only when its version code is higher than the installed one
     * and both its URL and MD5 are present; otherwise returns null.
     */
    public static HttpManager.NewUpdateInfo getNewInfo(Context context) {
        HttpManager.NewUpdateInfo info = loadUpdateInfo(context);
        HttpManager.NewUpdateInfo isOkInfo = null;
        String pkgName  = context.getPackageName();
        PackageInfo  pkgInfo  = getPackageInfo(context, pkgName);
        // With nothing saved, loadUpdateInfo gives verCode 0, which is never above a positive
        // installed version, so the result is null; for example a stored 12 against an installed
        // 10, with URL and MD5 set, returns the record.
        if (info.verCode <= pkgInfo.versionCode) {
            isOkInfo = null;
        } else if (info.fileUrl == null || info.md5 == null) {
            isOkInfo = null;
        } else {
            isOkInfo = info;
        }
        return isOkInfo;
    }
    
    /**
     * Separate preferences file holding only the latest update record, written by saveNewInfo and
     * read by loadUpdateInfo.
     */
    private static final String SP_NEW_INFO = "newInfoSp";
    private static final String KEY_VERCODE = "versionCode";
    private static final String KEY_CONTENT = "content";
    private static final String KEY_TITLE   = "title";
    private static final String KEY_POLICY  = "policy";
    private static final String KEY_URL    = "url";
    private static final String KEY_MD5     = "md5";
    private static final String KEY_TOTLESIZE     = "totlesize";
    private static final String KEY_UPDATE_FREQUENCY     = "update_frequency";
    /**
     * Lazily opened handle to SP_NEW_INFO, cached the same way as mSharedPref.
     */
    private static SharedPreferences mNewInfoSharedPref = null;
    
    
    /**
     * Stores the current time in milliseconds under KEY_TIME_STAMP and returns whether the commit
     * succeeded.
     */
    public static boolean markQueryTimeNow(Context context) {
        long timeNow = 0;
        SimpleDateFormat sdf  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // Formatting and reparsing with a seconds pattern drops the milliseconds; for example
            // a time of 10:20:05.789 is stored as 10:20:05.000. If parsing fails, 0 is stored.
            Date now = sdf.parse(sdf.format(new Date()));
            timeNow = now.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mSharedPref == null) {
            mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
        }
        mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putLong(KEY_TIME_STAMP, timeNow);
        return editor.commit();
    }
    
    /**
     * Returns the stored query time, or the current time truncated to whole seconds when none has
     * been stored, so a device that never queried reads as having just queried.
     */
    public static long getLastQueryTime(Context context) {
        long timeNow = 0;
        SimpleDateFormat sdf  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date now = sdf.parse(sdf.format(new Date()));
            timeNow = now.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mSharedPref == null) {
            mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
        }
        mSharedPref = context.getSharedPreferences(SP_UPDATE_SELF, Context.MODE_PRIVATE);
        return mSharedPref.getLong(KEY_TIME_STAMP, timeNow);
    }
    
    /**
     * Builds an update record from SP_NEW_INFO, filling each missing field with a default: version
     * code 0, policy 2, size 0, update frequency 24, and null strings.
     */
    public static HttpManager.NewUpdateInfo loadUpdateInfo(Context context) {
        
       
        if (mNewInfoSharedPref == null) {
            mNewInfoSharedPref = context.getSharedPreferences(SP_NEW_INFO, Context.MODE_PRIVATE);
        }
        HttpManager.NewUpdateInfo info = new HttpManager.NewUpdateInfo();
        info.verCode = mNewInfoSharedPref.getInt(KEY_VERCODE , 0);
        info.dContent = mNewInfoSharedPref.getString(KEY_CONTENT , null);
        info.dTitle = mNewInfoSharedPref.getString(KEY_TITLE , null);
        info.policy    = mNewInfoSharedPref.getInt(KEY_POLICY, 2);
        info.fileUrl = mNewInfoSharedPref.getString(KEY_URL, null);
        info.md5     = mNewInfoSharedPref.getString(KEY_MD5, null);
        info.totelsize     = mNewInfoSharedPref.getLong(KEY_TOTLESIZE, 0);
        info.updateFrequency  =  mNewInfoSharedPref.getInt(KEY_UPDATE_FREQUENCY, 24);
        return info;
    }
    
    /**
     * Writes all eight fields of the record in one commit, overwriting any previous record.
     */
    public static void saveNewInfo(Context context, HttpManager.NewUpdateInfo info) {
        if (mNewInfoSharedPref == null) {
            mNewInfoSharedPref = context.getSharedPreferences(SP_NEW_INFO, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = mNewInfoSharedPref.edit();
        editor.putString(KEY_TITLE, info.dTitle);
        editor.putString(KEY_CONTENT, info.dContent);
        editor.putInt(KEY_VERCODE, info.verCode);
        editor.putInt(KEY_POLICY, info.policy);
        editor.putString(KEY_URL, info.fileUrl);
        editor.putString(KEY_MD5, info.md5);
        editor.putLong(KEY_TOTLESIZE, info.totelsize);
        editor.putInt(KEY_UPDATE_FREQUENCY, info.updateFrequency);
        editor.commit();
    }
    
    /**
     * Same as the record overload except the update frequency is always written as 24, whatever
     * value the server may have sent.
     */
    public static void saveNewInfo(Context context, String title, String content, int code,
        int policy, String fileUril, String md5, long totelsize) {
       
        if (mNewInfoSharedPref == null) {
            mNewInfoSharedPref = context.getSharedPreferences(SP_NEW_INFO, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = mNewInfoSharedPref.edit();
        editor.putString(KEY_TITLE, title);
        editor.putString(KEY_CONTENT, content);
        editor.putInt(KEY_VERCODE, code);
        editor.putInt(KEY_POLICY, policy);
        editor.putString(KEY_URL, fileUril);
        editor.putString(KEY_MD5, md5);
        editor.putLong(KEY_TOTLESIZE, totelsize);
        editor.putInt(KEY_UPDATE_FREQUENCY, 24);
        editor.commit();
    }
    /**
     * Removes the same eight keys the save methods write, so a later loadUpdateInfo returns all
     * defaults and getNewInfo returns null.
     */
    public static void clearNewInfo(Context context) {
        if (mNewInfoSharedPref == null) {
            mNewInfoSharedPref = context.getSharedPreferences(SP_NEW_INFO, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = mNewInfoSharedPref.edit();
        editor.remove(KEY_TITLE);
        editor.remove(KEY_CONTENT);
        editor.remove(KEY_VERCODE);
        editor.remove(KEY_POLICY);
        editor.remove(KEY_URL);
        editor.remove(KEY_MD5);
        editor.remove(KEY_TOTLESIZE);
        editor.remove(KEY_UPDATE_FREQUENCY);
        editor.commit();

    }
    
    /**
     * Resets download and update state by clearing download info, pid, old version, first-enter
     * flag, download size, dialog flag, update record and auto-update flag, each in its own
     * commit. Launcher activity, app type, enter state, icon, app name, timeout flag, download
     * path, last network state and query time are kept.
     */
    public static void ClearAllSaveInfo(Context context) {
        clearDownloadInfo(context);
        clearProgressPid(context);
        clearOldVersion(context);
        clearFirstEnter(context);
        clearDownloadSize(context);
        clearDialogVisible(context);
        clearNewInfo(context);
        clearAutoUpdate(context);
        
    }
}
