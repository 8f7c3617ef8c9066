/*
 * Runs the self-update flow as a start-only Android service. Each start intent carries a message
 * code in the startFlag extra, which onStartCommand posts to a main-thread Handler that runs every
 * step. A query step runs QueryAsyncTask on UpdateMonitor's query executor and retries on HTTP
 * errors up to a limit. It then posts UPDATE_QUERY_FINISHED, which reschedules the monitor's timer
 * and lets the next query start. Download steps check the network and Wi-Fi, reuse an APK whose
 * MD5 matches, or hand off to UpdateManager, whose onFinished callback records the outcome, raises
 * notifications or dialogs and stops the service. Steps share the update and download records
 * stored through Util and the mQueryFinished and mManaulIgnore flags.
 */
package com.tallalix.updateself.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.tallalix.updateself.activity.UpdateDialogActivity;
import com.tallalix.updateself.custom.Configuration;
import com.tallalix.updateself.download.DownloadInfo;
import com.tallalix.updateself.download.HttpManager;
import com.tallalix.updateself.helper.FileManager;
import com.tallalix.updateself.helper.Logcat;
import com.tallalix.updateself.helper.NetworkHelper;
import com.tallalix.updateself.helper.NotificationHelper;
import com.tallalix.updateself.helper.SystemInfo;
import com.tallalix.updateself.helper.Util;
import com.tallalix.updateself.update.UpdateManager;
import com.tallalix.updateself.update.UpdateMonitor;
import com.tallalix.updateself.util.CPResourceUtil;

import java.io.File;

/**
 * Implements UpdateManager.DownloadListener and is registered under TAG in onCreate and removed in
 * onDestroy, so download results reach onFinished only while the service exists.
 */
public class UpdateSelfService extends Service implements UpdateManager.DownloadListener {
    public static final String TAG = "updateSelf";

    /**
     * onStartCommand posts whatever int it finds in the startFlag extra, so every code handled by
     * the switch below must stay distinct from the others.
     */
    public static final int MSG_QUERY_UPDATE = 1001;
    public static final int MSG_START_DOWNLOAD = 2001;
    public static final int MSG_IGNORE_DATA_TRAFFIC = 2003;
    public static final int MSG_IGNORE_MOBILE_DOWNLOAD = 2004;
    public static final int MSG_DOWNLOAD_APP = 3001;
    public static final int MSG_DOWNLOAD_NOT_NETWORK = 3002;
    public static final int MSG_DOWNLOAD_NOT_WIFI = 3003;
    public static final int MSG_DOWNLOAD_PROGRESS = 3004;
    public static final int MSG_DOWNLOAD_CONNERROR = 3005;
    public static final int MSG_INSTALL_NOW = 4001;
    public static final int MSG_MANUAL_QUERY = 1005;
    public static final int MSG_STOP_SELF = 5001;
    public static final int MSG_DOWNLOAD_RE_PROGRESS = 3006;
    public static final int MSG_RESUME_DOWNLOAD = 2002;
    /**
     * Extra key read in onStartCommand; a missing extra reads as -1, and then nothing is posted.
     */
    public static final String START_FLAG = "startFlag";
    private static final int MSG_UPDATE_RETRY_TIMES = 1003;
    private static final int MSG_QUERY_RETRY = 1002;
    private static final int UPDATE_QUERY_FINISHED = 1004;
    private static final int MSG_TOAST_NO_NEW = 6001;
    private static final int MSG_TOAST_HTTP_ERROR = 6002;
    private Context mContext;
    private UpdateMonitor mUpdateMonitor;
    private UpdateManager mDownManager;
    private NetworkHelper mNetworkHelper;
    private NotificationHelper mNotificationHelper;
    /**
     * Gate for startQueryProcess: true means no query chain is running. It is cleared when a chain
     * starts and set again only by UPDATE_QUERY_FINISHED while mUpdateMonitor is non-null.
     */
    private boolean mQueryFinished = true;
    /**
     * Set for a user-requested query. It is also read on the worker thread in doInBackground,
     * where it lets the query run with auto-update off, and in onPostExecute, where it turns
     * NO_NEW and a final HTTP error into toasts.
     */
    private boolean mManaulIgnore = false;

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the service, which is the main thread; all posted steps run there one at a time.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Logcat.i(TAG, "handleMessage msg what is:" + msg.what);
            switch (msg.what) {
                case MSG_QUERY_UPDATE:
                    startQueryProcess();
                    break;
                case MSG_MANUAL_QUERY:
                    // UPDATE_QUERY_FINISHED resets this flag when the manual query chain ends.
                    mManaulIgnore = true;
                    startQueryProcess();
                    break;
                case MSG_QUERY_RETRY:
                    // arg1 holds the attempt number of the task that failed, and the next task
                    // gets one more; for example, a failure at count 0 posts arg1 0 and starts
                    // attempt 1.
                    queryRetry(msg.arg1 + 1);
                    break;
                case UPDATE_QUERY_FINISHED:
                    // The next timer period is the stored update info's updateFrequency, or the
                    // default when no info is stored.
                    HttpManager.NewUpdateInfo newinfo = Util.getNewInfo(mContext);
                    if (mUpdateMonitor != null) {
                        if (newinfo == null) {
                            mUpdateMonitor.setTimerRepeating(UpdateMonitor.DEFAULT_UPDATE_FREQUENCY);
                        } else {
                            mUpdateMonitor.setTimerRepeating(newinfo.updateFrequency);
                        }
                        // These resets happen only inside the null check, so after onDestroy has
                        // nulled the monitor a late finish message leaves both flags unchanged.
                        mQueryFinished = true;
                        mManaulIgnore = false;
                        Util.markQueryTimeNow(mContext);
                    }
                    break;
                case MSG_INSTALL_NOW:
                    // The install is followed by a stop request; removing any queued MSG_STOP_SELF
                    // first leaves a single pending stop.
                    FileManager.installApkFile(mContext);
                    mHandler.removeMessages(MSG_STOP_SELF);
                    mHandler.obtainMessage(MSG_STOP_SELF).sendToTarget();
                    break;
                case MSG_START_DOWNLOAD:
                    HttpManager.NewUpdateInfo info = Util.getNewInfo(mContext);
                    if (info != null) {
                        // policy 4 downloads in the background
                        startDownNewUpdate(info, (info.policy == 4 ? true : false));
                    }
                    break;
                case MSG_IGNORE_DATA_TRAFFIC:
                    // false keeps the Wi-Fi requirement in downloadIgnoreDataTraffic;
                    // MSG_IGNORE_MOBILE_DOWNLOAD passes true so the download can run on a
                    // non-Wi-Fi connection.
                    downloadIgnoreDataTraffic(false);
                    break;
                case MSG_IGNORE_MOBILE_DOWNLOAD:
                    downloadIgnoreDataTraffic(true);
                    break;
                case MSG_DOWNLOAD_APP:
                    // Dialogs here are shown only when isDismissDialog returns false; code 5 is
                    // passed to UpdateDialogActivity.show with no extra data.
                    if (!isDismissDialog()) {
                        UpdateDialogActivity.show(mContext, 5, null);
                    }
                    break;
                case MSG_DOWNLOAD_NOT_NETWORK:
                    HttpManager.NewUpdateInfo noNetworkInfo = Util.getNewInfo(mContext);
                    // Policy 4 gets no notification or dialog. Policy 2 gets only the paused
                    // notification. Any other policy gets the notification and dialog 3, but only
                    // when dialogs are allowed.
                    if (noNetworkInfo != null && noNetworkInfo.policy != 4) {
                        if (noNetworkInfo.policy == 2) {
                            mNotificationHelper.notifyUpdatePaused(false);
                        } else {
                            if (!isDismissDialog()) {
                                mNotificationHelper.notifyUpdatePaused(false);
                                UpdateDialogActivity.show(mContext, 3, null);
                            }
                        }
                    }
                    break;
                case MSG_DOWNLOAD_NOT_WIFI:
                    HttpManager.NewUpdateInfo notWifiInfo = Util.getNewInfo(mContext);
                    // Here notifyUpdatePaused gets true. For policies other than 2 and 4, the
                    // notification alone appears when dialogs are suppressed. When dialogs are
                    // allowed, only policy 1 gets the notification plus dialog 2, and other
                    // policies get nothing.
                    if (notWifiInfo != null && notWifiInfo.policy != 4) {
                        if (notWifiInfo.policy == 2) {
                            mNotificationHelper.notifyUpdatePaused(true);
                        } else {
                            if (isDismissDialog()) {
                                mNotificationHelper.notifyUpdatePaused(true);
                            } else if (notWifiInfo.policy == 1) {
                                mNotificationHelper.notifyUpdatePaused(true);
                                UpdateDialogActivity.show(mContext, 2, null);
                            }
                        }
                    }
                    break;
                case MSG_DOWNLOAD_PROGRESS:
                    if (!isDismissDialog()) {
                        UpdateDialogActivity.show(mContext, 4, null);
                    }
                    break;
                case MSG_DOWNLOAD_CONNERROR:
                    HttpManager.NewUpdateInfo connErrorInfo = Util.getNewInfo(mContext);
                    // Same branching as the no-network case, but with dialog code 6.
                    if (connErrorInfo != null && connErrorInfo.policy != 4) {
                        if (connErrorInfo.policy == 2) {
                            mNotificationHelper.notifyUpdatePaused(false);
                        } else {
                            if (!isDismissDialog()) {
                                mNotificationHelper.notifyUpdatePaused(false);
                                UpdateDialogActivity.show(mContext, 6, null);
                            }
                        }
                    }
                    break;
                case MSG_STOP_SELF:
                    stopSelf();
                    break;
                case MSG_DOWNLOAD_RE_PROGRESS:
                    reShowProgressDialog();
                    break;
                case MSG_RESUME_DOWNLOAD:
                    resumeDownNewUpdate();
                    break;
                case MSG_TOAST_NO_NEW:
                    // The string ids are looked up by name through CPResourceUtil, so these
                    // resource names must exist for the toast text to resolve.
                    Toast.makeText(
                            UpdateSelfService.this,
                            CPResourceUtil.getStringId(mContext, "updateself_no_new"),
                            Toast.LENGTH_SHORT).show();
                    break;
                case MSG_TOAST_HTTP_ERROR:
                    Toast.makeText(
                            UpdateSelfService.this,
                            CPResourceUtil.getStringId(mContext, "updateself_network_error"),
                            Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Returns true, which suppresses dialogs, only when all three Util checks are false; if any
     * one of them is true, dialogs are allowed.
     */
    private boolean isDismissDialog() {
        if (!Util.isAppIsServices(mContext) && !Util.getEnrtyInfo(mContext)
                && !Util.getDialogVisible(mContext)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The synchronized gate drops a second request while a chain is running instead of queuing it.
     * It does nothing while mUpdateMonitor is null, that is, before onCreate set it or after
     * onDestroy cleared it.
     */
    private synchronized void startQueryProcess() {
        if (mUpdateMonitor != null) {
            Logcat.i(TAG, "mQueryFinished = " + mQueryFinished);
            if (mQueryFinished) {
                mQueryFinished = false;
                queryRetry(0);
            }
        }
    }

    /**
     * Each attempt is a new task on UpdateMonitor's shared query executor; a submission failure is
     * only logged and is not retried.
     */
    private void queryRetry(int count) {
        try {
            new QueryAsyncTask(count).executeOnExecutor(UpdateMonitor.getQueryRequestExecutor(), new Void[0]);
        } catch (Exception e) {
            e.printStackTrace();
            Logcat.e(TAG, "queryRetry ERROR count = " + count + ", " + e.getMessage());
        }
    }

    /**
     * Runs one query attempt off the main thread, and onPostExecute then chooses between a retry
     * and finishing the chain; mCount is the attempt number and starts at 0.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, Integer> {
        final int mCount;

        public QueryAsyncTask(int count) {
            mCount = count;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Logcat.i(TAG, "doInBackground count = " + mCount);
            int result = UpdateManager.QueryRes.UNINTIAL;
            // UNINTIAL means auto-update is off and the query is not manual; onPostExecute only
            // posts UPDATE_QUERY_FINISHED for it.
            if (!Util.isAutoUpdate(mContext) && !mManaulIgnore) {
                return result;
            }
            // HTTP_ERROR without a query means no network; onPostExecute treats it as retryable.
            if (!mNetworkHelper.isNetEnable()) {
                return UpdateManager.QueryRes.HTTP_ERROR;
            }
            try {

                // Only FOUND_NEW gets work here; any other result goes straight to onPostExecute.
                // An exception keeps the last assigned result, so a throw after FOUND_NEW was
                // assigned still reports FOUND_NEW.
                result = mDownManager.queryUpdate();
                Logcat.i(TAG, "doInBackground Query result = " + result);
                if (result == UpdateManager.QueryRes.FOUND_NEW) {
                    HttpManager.NewUpdateInfo info = Util.getNewInfo(mContext);
                    // A positive value from deleteUnuselessFile ends the work with FOUND_NEW and
                    // skips the record reset and notification below; a value of 2 also resumes the
                    // download from this worker thread. A value of zero or less falls through, and
                    // the download record is rebuilt.
                    int resultInt = FileManager.deleteUnuselessFile(mContext, info);
                    if (resultInt > 0) {
                        if (resultInt == 2) {
                            resumeDownNewUpdate();
                        }
                        return result;
                    }
                    // The old record is cleared before the policy branch. For policy 4,
                    // startDownNewUpdate saves a fresh record, and the save below then writes the
                    // same fields again.
                    Util.clearDownloadInfo(mContext);
                    if (info != null) {
                        if (info.policy == 1) {
                            // Policies 1 and 2 both post MSG_DOWNLOAD_APP to the main thread,
                            // which shows dialog 5 only when dialogs are allowed.
                            mHandler.removeMessages(MSG_DOWNLOAD_APP);
                            mHandler.obtainMessage(MSG_DOWNLOAD_APP).sendToTarget();
                        } else if (info.policy == 2) {
                            mHandler.removeMessages(MSG_DOWNLOAD_APP);
                            mHandler.obtainMessage(MSG_DOWNLOAD_APP).sendToTarget();
                        } else if (info.policy == 4) {
                            // The policy 4 download starts from this worker thread only when the
                            // battery check passes against the configured threshold; otherwise the
                            // record is still saved below, but no download begins.
                            if (SystemInfo.isBatteryReliable(mContext, Configuration.Download.DOWNLOAD_AUTO_POWER_THRESHOLD)) {
                                startDownNewUpdate(info, true);
                            } else {
                                Logcat.v(TAG, "Auto(Bg Download), not allowed by battery condition.");
                            }
                        }
                    }
                    // The third argument follows startDownNewUpdate: 2 for policy 4 and 1 for
                    // every other policy.
                    DownloadInfo downInfo = new DownloadInfo(info.md5, info.fileUrl,
                            info.policy == 4 ? 2 : 1, info.verCode,
                            info.totelsize);
                    Util.saveDownloadInfo(mContext, downInfo);
                    if (info.policy != 4) {
                        mNotificationHelper.notifyUpdateNewVersion();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            Logcat.i(TAG, "onPostExecute result = " + result);
            // Runs on the main thread. FOUND_NEW also sets the first-enter flag if it was not set
            // and stores the installed package's versionCode as the old version.
            if (result == UpdateManager.QueryRes.FOUND_NEW) {
                mHandler.sendEmptyMessage(UPDATE_QUERY_FINISHED);
                if (!Util.getFirstEnter(mContext)) {
                    Util.saveFirstEnter(mContext, true);
                }
                PackageInfo pkgInfo = Util.getPackageInfo(mContext, Util.getPackageName(mContext));
                if (pkgInfo != null) {
                    Util.saveOldVersion(mContext, pkgInfo.versionCode);
                }
            } else if (result == UpdateManager.QueryRes.HTTP_ERROR) {
                // Retries stop once mCount reaches UPDATE_RETRY_TIMES. For example, with a limit
                // of 3, attempts 0, 1 and 2 each post MSG_QUERY_RETRY, and attempt 3 finishes the
                // chain.
                if (mCount >= UpdateMonitor.UPDATE_RETRY_TIMES) {
                    Logcat.i(TAG, "onPostExecute result = " + result + mManaulIgnore);
                    if (mManaulIgnore) {
                        mHandler.removeMessages(MSG_TOAST_HTTP_ERROR);
                        mHandler.sendEmptyMessage(MSG_TOAST_HTTP_ERROR);
                    }
                    mHandler.sendEmptyMessage(UPDATE_QUERY_FINISHED);
                } else {
                    // arg1 holds this attempt's count, and the handler adds one to it before the
                    // next attempt.
                    Message msg = mHandler.obtainMessage();
                    msg.what = MSG_QUERY_RETRY;
                    msg.arg1 = mCount;
                    mHandler.sendMessage(msg);
                }
            } else if (result == UpdateManager.QueryRes.NO_NEW) {
                Logcat.i(TAG, "onPostExecute result = " + result + mManaulIgnore);
                if (mManaulIgnore) {
                    mHandler.removeMessages(MSG_TOAST_NO_NEW);
                    mHandler.sendEmptyMessage(MSG_TOAST_NO_NEW);
                }
                mHandler.sendEmptyMessage(UPDATE_QUERY_FINISHED);
            }
            // This runs for every result but a retry still under way, so UPDATE_QUERY_FINISHED is
            // posted again after whichever branch above already ran.
            if (result == UpdateManager.QueryRes.UNINTIAL) {
                mHandler.sendEmptyMessage(UPDATE_QUERY_FINISHED);
            } else if (result != UpdateManager.QueryRes.HTTP_ERROR || mCount >= UpdateMonitor.UPDATE_RETRY_TIMES) {
                mHandler.sendEmptyMessage(UPDATE_QUERY_FINISHED);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; all input arrives through start
        // intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logcat.i(TAG, "init from UpdateSelfService pid = " + android.os.Process.myPid());
        // The application context is used for all Util, FileManager, notification and dialog
        // calls.
        mContext = getApplicationContext();
        // The helpers come from the UpdateMonitor instance. If getInstance returns null, they stay
        // null and startQueryProcess does nothing.
        mUpdateMonitor = UpdateMonitor.getInstance(this);
        if (mUpdateMonitor != null) {
            mNotificationHelper = mUpdateMonitor.getNotificationHelper();
            mDownManager = mUpdateMonitor.getUpdateManager();
            // Registering under TAG routes UpdateManager's download callbacks to this service;
            // reShowProgressDialog checks registration under the same key.
            mDownManager.registerObserver(TAG, this);
            mNetworkHelper = mUpdateMonitor.getNetworkHelper();
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public void onDestroy() {
        Logcat.i(TAG, "UpdateService onDestroy");
        // A record in state 2 is passed through downloadPaused and saved again before the observer
        // is removed.
        DownloadInfo downInfo = Util.getDownloadInfo(this);
        if (downInfo != null && downInfo.state == 2) {
            downInfo.downloadPaused();
            Util.saveDownloadInfo(mContext, downInfo);
        }
        mDownManager.unregisterObserver(TAG);
        // With the monitor null, any query step or UPDATE_QUERY_FINISHED still queued afterwards
        // does nothing.
        mUpdateMonitor = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // For a redelivered start after the system restarted the service, a saved record in state
        // 2 resumes the download and any other saved record runs a fresh query; with no saved
        // record, nothing is posted.
        if (flags == START_FLAG_REDELIVERY) {
            DownloadInfo downInfo = Util.getDownloadInfo(this);
            if (downInfo != null) {
                Logcat.i(TAG, "UpdateService from  restart by system!! +" + downInfo.state);
                if (downInfo.state == 2) {
                    mHandler.removeMessages(MSG_RESUME_DOWNLOAD);
                    mHandler.sendEmptyMessage(MSG_RESUME_DOWNLOAD);
                } else {
                    mHandler.removeMessages(MSG_QUERY_UPDATE);
                    mHandler.sendEmptyMessage(MSG_QUERY_UPDATE);
                }
            }
        } else {
            Logcat.i(TAG, "intent = " + intent);
            if (intent != null) {
                // A normal start posts the extra as a message code and first removes any pending
                // message with that code, so repeated starts collapse into one step.
                int startFlag = intent.getIntExtra(START_FLAG, -1);
                Logcat.i(TAG, "startFlag = " + startFlag);
                if (startFlag != -1) {
                    if (mHandler.hasMessages(startFlag)) {
                        mHandler.removeMessages(startFlag);
                    }
                    mHandler.sendEmptyMessage(startFlag);
                }
            }
        }
        super.onStartCommand(intent, flags, startId);
        // START_REDELIVER_INTENT asks the system to restart the service and redeliver the last
        // intent if the process is killed, which leads to the redelivery branch above.
        return START_REDELIVER_INTENT;
    }

    /**
     * Works from the saved record. A file whose MD5 matches the record goes straight to install,
     * while a missing or mismatched file goes through downloadUpdate's network checks; with no
     * saved record, nothing happens.
     */
    private void resumeDownNewUpdate() {
        DownloadInfo downInfo = Util.getDownloadInfo(mContext);
        File apkFile = null;
        if (downInfo == null) {
            Logcat.i(TAG, "resumeDownNewUpdate downInfo = null");
        } else {
            apkFile = downInfo.getApkFile(mContext);
            if (apkFile.exists()) {
                String fileMd5 = Util.getFileMd5(apkFile.getAbsolutePath());
                if (fileMd5.equals(downInfo.md5)) {
                    downInfo.downloadComplete(mContext);
                    mHandler.removeMessages(MSG_INSTALL_NOW);
                    mHandler.obtainMessage(MSG_INSTALL_NOW).sendToTarget();
                } else {
                    downloadUpdate();
                }
            } else {
                downloadUpdate();
            }
        }
    }

    /**
     * Unlike resumeDownNewUpdate, this first saves a fresh record built from the update info, with
     * 2 for background and 1 otherwise, and then applies the same MD5 check to that record's APK
     * file.
     */
    private void startDownNewUpdate(HttpManager.NewUpdateInfo newInfo, boolean isBg) {
        Logcat.i(TAG, "startDownNewUpdate isBg = " + isBg);
        DownloadInfo downInfo = new DownloadInfo(newInfo.md5, newInfo.fileUrl, isBg ? 2 : 1, newInfo.verCode, newInfo.totelsize);
        Util.saveDownloadInfo(mContext, downInfo);
        File apkFile = downInfo.getApkFile(mContext);
        if (apkFile.exists()) {
            Logcat.i(TAG, "startDownNewUpdate  apkFile exists");
            String fileMd5 = Util.getFileMd5(apkFile.getAbsolutePath());
            if (fileMd5.equals(downInfo.md5)) {
                downInfo.downloadComplete(mContext);
                mHandler.removeMessages(MSG_INSTALL_NOW);
                mHandler.obtainMessage(MSG_INSTALL_NOW).sendToTarget();
            } else {
                downloadUpdate();
            }
        } else {
            downloadUpdate();
        }
    }

    /**
     * Ordinary download requests keep the Wi-Fi requirement.
     */
    private void downloadUpdate() {
        downloadIgnoreDataTraffic(false);
    }

    /**
     * Checks run in order: no network; then no Wi-Fi unless ignore is set; then either an existing
     * APK, or a download file present with a saved size equal to the record's total size, which
     * posts install. Only after these does UpdateManager start downloading. Without stored update
     * info, nothing happens.
     */
    private void downloadIgnoreDataTraffic(boolean ignore) {
        HttpManager.NewUpdateInfo newinfo = Util.getNewInfo(mContext);
        if (newinfo != null) {
            if (!mNetworkHelper.isNetEnable()) {
                Logcat.d(TAG, "DownloadInfo is network is error");
                mHandler.removeMessages(MSG_DOWNLOAD_NOT_NETWORK);
                mHandler.obtainMessage(MSG_DOWNLOAD_NOT_NETWORK).sendToTarget();
            } else if (!mNetworkHelper.isWifiActive() && !ignore) {
                Logcat.d(TAG, "DownloadInfo is network is not wifi ");
                mHandler.removeMessages(MSG_DOWNLOAD_NOT_WIFI);
                mHandler.obtainMessage(MSG_DOWNLOAD_NOT_WIFI).sendToTarget();
            } else if (Util.getDownloadInfo(mContext) != null &&
                    (Util.getDownloadInfo(mContext).getApkFile(mContext).exists() ||
                            (Util.getDownloadSize(mContext) == Util.getDownloadInfo(mContext).totalSize &&
                                    Util.getDownloadInfo(mContext).getDownloadFile(mContext).exists()))) {
                mHandler.removeMessages(MSG_INSTALL_NOW);
                mHandler.obtainMessage(MSG_INSTALL_NOW).sendToTarget();
            } else {
                Logcat.d(TAG, "Start Download !!!");
                mDownManager.downloadUpdate();
                // Only policy 1 requests the progress step; MSG_DOWNLOAD_PROGRESS then shows
                // dialog 4 when dialogs are allowed.
                if (newinfo.policy == 1) {
                    mHandler.removeMessages(MSG_DOWNLOAD_PROGRESS);
                    mHandler.obtainMessage(MSG_DOWNLOAD_PROGRESS).sendToTarget();
                }
            }
        }
    }

    /**
     * Reposts the progress step only when no dialog is marked visible, the network is up, both
     * records exist, the record is in state 2 and the policy is 1; a missing observer is only
     * logged.
     */
    private void reShowProgressDialog() {
        if (!Util.getDialogVisible(mContext)) {
            if (!mNetworkHelper.isNetEnable()) {
                Logcat.d(TAG, "DownloadInfo is network is error");
            } else {
                DownloadInfo downInfo = Util.getDownloadInfo(this);
                HttpManager.NewUpdateInfo newinfo = Util.getNewInfo(mContext);
                if (downInfo != null && newinfo != null) {
                    Logcat.i(TAG, "UpdateService from  re-enter activity!! +" + downInfo.state);
                    if (downInfo.state == 2) {
                        if (newinfo.policy == 1) {
                            if (!mDownManager.isRegistedObserver(TAG)) {
                                Logcat.i(TAG, "UpdateService download server is dead" + downInfo.state);
                            }
                            mHandler.removeMessages(MSG_DOWNLOAD_PROGRESS);
                            mHandler.obtainMessage(MSG_DOWNLOAD_PROGRESS).sendToTarget();
                        }
                    }
                }
            }
        }
    }

    /**
     * Connection and progress callbacks are empty; the service acts only on onFinished.
     */
    @Override
    public void onConnected() {
    }

    @Override
    public void onProgress(int progress, int max) {
    }

    /**
     * Called by UpdateManager when a download ends. Every path except an HTTP error while Wi-Fi is
     * active saves the record and then asks the service to stop.
     */
    @Override
    public void onFinished(int result) {
        Logcat.d(TAG, "resulte code " + result + "");
        DownloadInfo savedown = Util.getDownloadInfo(mContext);
        if (savedown != null) {
            switch (result) {
                // Storage problems pause the record; the no-space notification is skipped when
                // type is 2.
                case UpdateManager.DownloadRes.SDCARD_LOST:
                case UpdateManager.DownloadRes.NO_ENOUGH_SPACE:
                    Logcat.d(TAG, "no enough space or sdcard lost" + result);
                    savedown.downloadPaused();
                    if (savedown.type != 2) {
                        mNotificationHelper.notifyAction(NotificationHelper.FLAG_UPDATE_FAILED_NO_SPACE);
                    }
                    break;
                // Completion marks the record, notifies unless type is 2 and posts install; the
                // MSG_STOP_SELF at the end is queued after MSG_INSTALL_NOW, which posts its own
                // stop.
                case UpdateManager.DownloadRes.DOWNLOAD_COMPLETE:
                    savedown.downloadComplete(mContext);
                    if (savedown.type != 2) {
                        mNotificationHelper.notifyDownloadSuccess();
                    }
                    mHandler.removeMessages(MSG_INSTALL_NOW);
                    mHandler.obtainMessage(MSG_INSTALL_NOW).sendToTarget();
                    break;
                case UpdateManager.DownloadRes.DOWNLOAD_FAILED:
                    Logcat.d(TAG, "download failed code " + result);
                    savedown.downloadPaused();
                    if (savedown.type != 2) {
                        mNotificationHelper.notifyAction(NotificationHelper.FLAG_UPDATE_FAILED_FILE_MISSING);
                    }
                    break;
                // HTTP errors pause the record. When type is not 2, no network or a non-Wi-Fi
                // connection shows the paused notification and posts the matching handler step,
                // while active Wi-Fi restarts the download.
                case UpdateManager.DownloadRes.HTTP_ERROR:
                case UpdateManager.DownloadRes.HTTP_ERROR_TIMEOUT:
                    savedown.downloadPaused();
                    if (savedown.type != 2) {
                        if (!mNetworkHelper.isNetEnable()) {
                            Logcat.d(TAG, "savedown.state code " + savedown.state + "");
                            mNotificationHelper.notifyUpdatePaused(false);
                            mHandler.removeMessages(MSG_DOWNLOAD_NOT_NETWORK);
                            mHandler.obtainMessage(MSG_DOWNLOAD_NOT_NETWORK).sendToTarget();
                        } else {
                            if (!mNetworkHelper.isWifiActive()) {
                                Logcat.d(TAG, "savedown.state code " + savedown.state + "");
                                mNotificationHelper.notifyUpdatePaused(false);
                                mHandler.removeMessages(MSG_DOWNLOAD_NOT_WIFI);
                                mHandler.obtainMessage(MSG_DOWNLOAD_NOT_WIFI).sendToTarget();
                            } else {
                                mHandler.removeMessages(MSG_START_DOWNLOAD);
                                mHandler.obtainMessage(MSG_START_DOWNLOAD).sendToTarget();
                                // This return skips the save and stop below, so the service stays
                                // alive for the restart, and the paused state set above is not
                                // written back here.
                                return;
                            }
                        }
                    }
                    break;
                case UpdateManager.DownloadRes.CONNECT_ERROR:
                    // Connection errors pause the record and, unless type is 2, notify and post
                    // the step that may show dialog 6.
                    savedown.downloadPaused();
                    if (savedown.type != 2) {
                        mNotificationHelper.notifyUpdatePaused(false);
                        mHandler.removeMessages(MSG_DOWNLOAD_CONNERROR);
                        mHandler.obtainMessage(MSG_DOWNLOAD_CONNERROR).sendToTarget();
                    }
                    break;
                default:
                    break;
            }
        }
        // The record is written back with the state its branch set before the stop request is
        // posted, replacing any queued stop.
        Util.saveDownloadInfo(mContext, savedown);
        mHandler.removeMessages(MSG_STOP_SELF);
        mHandler.obtainMessage(MSG_STOP_SELF).sendToTarget();
    }

}
