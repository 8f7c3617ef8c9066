/*
 * Process-wide singleton for the updater, created only in the app's main process: getInstance
 * compares the current process name with the package name. On first creation it starts the
 * repeating alarm, unless Util.getFirstEnter is true. update and Builder then run doOtherInit,
 * which broadcasts ACTION_FIRST_ENTER, sets the log name, and resets a saved download state of 2
 * to 1 when the recorded pid is not this process's. The alarm sends MONITOR_INTENT_ACTION to
 * UpdateSelfReceiver, and shouldExecuteQuery compares the hours since the last query with the
 * saved update frequency. The instance also lazily holds the UpdateManager, NotificationHelper and
 * NetworkHelper, and the static executor serves both queries and UpdateManager downloads.
 */
package com.tallalix.updateself.update;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.StatusBarManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.tallalix.updateself.UpdateSelfApplication;
import com.tallalix.updateself.UpdateSelfIntent;
import com.tallalix.updateself.app.UpdateSelfReceiver;
import com.tallalix.updateself.custom.Custom;
import com.tallalix.updateself.download.DownloadInfo;
import com.tallalix.updateself.download.HttpManager;
import com.tallalix.updateself.helper.Logcat;
import com.tallalix.updateself.helper.NetworkHelper;
import com.tallalix.updateself.helper.NotificationHelper;
import com.tallalix.updateself.helper.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UpdateMonitor {

    private static final String TAG = "UpdateMonitor";

    public static final String KEY_MARK_FOR_NEXT_WIFI = "mark_next_wifi";

    public static final int DEFAULT_UPDATE_FREQUENCY = 24;

    public static final int UPDATE_RETRY_TIMES = 5;

    public static final String MONITOR_INTENT_ACTION = "droi.updateself.timer"
            + UpdateMonitor.class.getName();

    private static UpdateMonitor sInstance;

    private Context mContext;

    private AlarmManager mAlarmManager;

    private UpdateManager mDownloadManager;

    private NetworkHelper mNetworkHelper;

    private UpdateSelfApplication mUpdateSelfApplication;

    /**
     * A single worker thread, so submitted tasks run one at a time in submission order. Being
     * static, it is shared by the whole process.
     */
    private static final ExecutorService mService = Executors
            .newSingleThreadExecutor();

    /**
     * @return the executor for query and download requests
     */
    public static ExecutorService getQueryRequestExecutor() {
        return mService;
    }

    private UpdateMonitor(Context context) {
        super();
        // Holds the application context, so the long-lived singleton keeps no activity alive.
        mContext = context.getApplicationContext();
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Initializes the monitor; does nothing outside the main process.
     */
    public static void update(Context context) {
        getInstance(context);
        // getInstance returns null outside the main process, so nothing more is done there.
        if (sInstance != null) {
            doOtherInit(context);
        }
    }

    /**
     * Initializes the monitor and saves the launcher activity; does nothing outside the main process.
     */
    public static void update(Context context, String launcherActivity) {
        getInstance(context);
        if (sInstance != null) {
            doOtherInit(context);
            // launcherActivity should not be null or "".
            Util.saveLauncherActivity(context, launcherActivity);
        }
    }

    /**
     * @param context
     * @return the sInstance of UpdateMonitor, or null outside the main process
     */
    public static UpdateMonitor getInstance(Context context) {
        // Outside the main process sInstance is never assigned, so this returns null there.
        if (isMainProcess(context)) {
            if (sInstance == null) {
                Logcat.i(TAG, "sInstance = null , new it!!");
                sInstance = new UpdateMonitor(context);
                // On first enter the timer is not started here.
                if (!Util.getFirstEnter(context)) {
                    sInstance.startTimer();
                }
            }
        }
        return sInstance;
    }

    /**
     * @return the WifiManager
     */
    public WifiManager getWifiManager() {
        return (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * @return the StatusBarManager
     */
    public StatusBarManager getStatusBarManager() {
        return (StatusBarManager) mContext.getSystemService(Context.STATUS_BAR_SERVICE);
    }

    /**
     * @return the mDownloadManager
     */
    public UpdateManager getUpdateManager() {
        // Lazily built. The UpdateManager constructor also sets the static reference that
        // UpdateManager.getUpdateManager returns.
        if (mDownloadManager == null) {
            mDownloadManager = new UpdateManager(mContext);
        }
        return mDownloadManager;
    }

    private NotificationHelper mNotificationHelper;

    /**
     * @return the mNotificationHelper
     */
    public NotificationHelper getNotificationHelper() {
        if (mNotificationHelper == null) {
            mNotificationHelper = new NotificationHelper(mContext);
        }
        return mNotificationHelper;
    }

    /**
     * @return the mNetworkHelper
     */
    public NetworkHelper getNetworkHelper() {
        if (mNetworkHelper == null) {
            mNetworkHelper = new NetworkHelper(mContext);
        }
        return mNetworkHelper;
    }

    /**
     * Returns false when the process name can't be found or the lookup throws.
     */
    public static boolean isMainProcess(Context context) {
        boolean isMainP = false;
        try {
            String currentProcessName = getCurrentProcesName(context.getApplicationContext());
            if (TextUtils.equals(Util.getPackageName(context), currentProcessName)) {
                isMainP = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isMainP;
    }

    private static String getCurrentProcesName(Context context) {
        int pid = android.os.Process.myPid();
        String processName = null;
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Returns null when no running process entry matches this pid, and isMainProcess then
        // returns false.
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                processName = appProcess.processName;
                return processName;
            }
        }
        return processName;
    }

    /**
     * May run more than once per process, once through update and again through Builder, and each
     * run sends the broadcast again.
     */
    private static void doOtherInit(Context context) {
        Intent intent = new Intent(UpdateSelfIntent.ACTION_FIRST_ENTER);
        intent.setPackage(Util.getPackageName(context));
        context.sendBroadcast(intent);

        //add log system
        Logcat.setAppLog(Custom.getAPKName(context));

        // reset a download left in progress by another process
        if (Util.getProgressPid(context) < 0
                || Util.getProgressPid(context) != android.os.Process.myPid()) {
            Util.saveProgressPid(context, android.os.Process.myPid());

            DownloadInfo downloadinfo = Util.getDownloadInfo(context);
            if (downloadinfo != null && downloadinfo.state == 2) {
                Logcat.i(TAG, "getProgressPid is changed, reset!!");
                downloadinfo.state = 1;
                Util.saveDownloadInfo(context, downloadinfo);
            }
        }
    }

    public static void enterApplication(Context context) {
        Util.saveEnrtyInfo(context, true);
    }

    public static void leaveApplication(Context context) {
        Util.saveEnrtyInfo(context, false);
    }

    public static void setDefaultNotifyIcon(Context context, int iconRes) {
        Util.saveDefaultIcon(context, iconRes);
    }

    public static boolean getAutoUpdate(Context context) {
        return Util.isAutoUpdate(context);
    }

    public static void setAutoUpdate(Context context, boolean isAuto) {
        Util.setAutoUpdate(context, isAuto);
    }

    public static void doManualUpdate(Context context) {
        if (UpdateMonitor.getInstance(context) != null) {
            UpdateManager.updateServiceManualQueryNew(context);
        }
    }

    public void registerApplication(Application app) {
        if (mUpdateSelfApplication == null) {
            mUpdateSelfApplication = new UpdateSelfApplication(app);
        }
    }

    public void finishApp() {
        if (mUpdateSelfApplication != null) {
            mUpdateSelfApplication.finishApp();
        }
    }

    /**
     * Synchronized so that two resets don't interleave between cancel and setRepeating.
     */
    public synchronized void setTimerRepeating(int hours) {
        Logcat.i(TAG, "setTimerRepeating interval = " + hours);
        PendingIntent pendingIntent = getAlarmPendingIntent();
        // The first trigger is offset by the hours already passed since the last query. Example:
        // with hours 24 and a query 5 hours ago, the delay is 19, so the alarm fires in 19 hours
        // and then every 24. If the elapsed hours reach or exceed hours, the delay is zero or
        // negative and the alarm fires at once.
        long delay = hours - getDeltaOfHour(mContext);
        long startTiem = SystemClock.elapsedRealtime();
        // Removes any alarm for the same intent before setting the new one.
        mAlarmManager.cancel(pendingIntent);
        // With hours 0 the delay is zero or negative, so the first trigger is immediate, and a
        // one-day interval is used in place of zero.
        if (hours == 0) {
            mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    startTiem + delay * AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_DAY, pendingIntent);
        } else {
            // hours * 60 * 60 * 1000 is computed in int, which stays in range only up to 596
            // hours.
            mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    startTiem + delay * AlarmManager.INTERVAL_HOUR, hours * 60 * 60 * 1000, pendingIntent);
        }
    }

    public void cancelTimer() {
        mAlarmManager.cancel(getAlarmPendingIntent());
    }

    public void startTimer() {
        // The interval comes from updateFrequency in the saved update info.
        HttpManager.NewUpdateInfo newUpdateInfo = Util.loadUpdateInfo(mContext);
        Logcat.e(TAG, "startTimer setTimerRepeating = " + newUpdateInfo.updateFrequency);
        setTimerRepeating(newUpdateInfo.updateFrequency);
    }

    private PendingIntent getAlarmPendingIntent() {
        Intent intent = new Intent(mContext, UpdateSelfReceiver.class);
        intent.setAction(MONITOR_INTENT_ACTION);

        // Uses the same component, action and request code 0 on every call, so cancel matches the
        // alarm set earlier.
        return PendingIntent.getBroadcast(mContext, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Example: with updateFrequency 24, 30 hours since the last query gives true and 23 hours
     * gives false.
     */
    public static boolean shouldExecuteQuery(Context context) {
        HttpManager.NewUpdateInfo newUpdateInfo = Util.loadUpdateInfo(context);
        long haveHours = getDeltaOfHour(context);
        Logcat.e(TAG, "shouldExecuteQuery timeGap = " + haveHours
                + ", updateFrequency = " + newUpdateInfo.updateFrequency);
        if (haveHours >= newUpdateInfo.updateFrequency) {
            return true;
        }
        return false;
    }

    private static long getDeltaOfHour(Context context) {
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long fetchTimeDiv = 0;
        try {
            // Formatting and re-parsing the current time drops the milliseconds.
            Date now = sf.parse(sf.format(new Date()));
            long curTime = now.getTime();
            long preTime = Util.getLastQueryTime(context);
            long DeltaTime = curTime - preTime;
            // A last-query time equal to now or later, or a parse failure, leaves the result at 0.
            if (DeltaTime > 0) {
                // Integer division truncates, so 5 h 59 min counts as 5 hours.
                fetchTimeDiv = DeltaTime / (1000 * 60 * 60); // ms -> hours
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return fetchTimeDiv;
    }

    public static class Builder {

        private Context mBuilderContext;

        private UpdateMonitor mUpdateMonitor;

        public static Builder getInstance(Context context) {
            return new Builder(context);
        }

        /**
         * Outside the main process mUpdateMonitor is null, every setter does nothing, and complete
         * returns null.
         */
        public Builder(Context context) {
            mUpdateMonitor = UpdateMonitor.getInstance(context);
            mBuilderContext = context;
            if (mUpdateMonitor != null) {
                doOtherInit(context);
            }
        }

        public Builder registerApplication(Application app) {
            if (mUpdateMonitor != null) {
                mUpdateMonitor.registerApplication(app);
            }
            return this;
        }

        public Builder setApplicationIsServices(boolean isService) {
            if (mUpdateMonitor != null) {
                Util.saveAppType(mBuilderContext, isService);
            }
            return this;
        }

        public Builder setDefaultNotifyIcon(int iconRes) {
            if (mUpdateMonitor != null) {
                UpdateMonitor.setDefaultNotifyIcon(mBuilderContext, iconRes);
            }
            return this;
        }

        public UpdateMonitor complete() {
            return mUpdateMonitor;
        }

    }

    /**
     * Plain holder, starting at 0, set and read through the accessors below.
     */
    private int mShowDialogId = 0;

    public void setShowDialogId(int dialogId) {
        mShowDialogId = dialogId;
    }

    public int getShowDialogId() {
        return mShowDialogId;
    }

}
