/*
 * Connects callers to UpdateSelfService and runs the download itself. The static helpers each
 * start the service with one START_FLAG command, and some check the saved DownloadInfo first. An
 * instance owns an HttpManager, a reference-counted wifi lock and a map of tagged listeners.
 * HttpManager reports progress through the IProgressObserver stub, which posts messages to a
 * main-looper Handler; that Handler passes each message on to every registered listener.
 * downloadUpdate runs a task on UpdateMonitor's single-thread executor that sets the saved state
 * to 2 and calls HttpManager.downloadUpdate while the wifi lock is held.
 */
package com.tallalix.updateself.update;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.tallalix.updateself.app.UpdateSelfService;
import com.tallalix.updateself.download.DownloadInfo;
import com.tallalix.updateself.download.HttpManager;
import com.tallalix.updateself.helper.Logcat;
import com.tallalix.updateself.helper.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class UpdateManager {

    public static final String TAG = "DownManager";

    public static class DownloadRes {

        public static final int HTTP_ERROR = 0;
        public static final int DOWNLOAD_COMPLETE = 1;
        public static final int SDCARD_LOST = 2;
        public static final int NO_ENOUGH_SPACE = 3;
        public static final int HTTP_ERROR_TIMEOUT = 4;
        public static final int DOWNLOAD_FAILED = 5;
        public static final int CONNECT_ERROR = 6;

    }

    public static class QueryRes {

        public static final int UNINTIAL = -1;
        public static final int FOUND_NEW = 0;
        public static final int NO_NEW = 1;
        public static final int HTTP_ERROR = 2;
        public static final int DO_QUERYING = 3;

    }

    public static interface DownloadListener {

        public void onConnected();

        public void onProgress(int current, int total);

        public void onFinished(int result);

    }

    private static final String WIFI_LOCK_TAG = "com.tallalix.updateself.wifi_lock";

    private static final int MIN_CLICK_DELAY_TIME = 3000;

    private static UpdateManager mSelf;

    private static long lastClickTime = 0;

    private Context mApp;

    private HttpManager mHttpManager;

    /**
     * Binder callbacks can arrive on any thread, so both methods only post a message and leave the
     * listener calls to mMainHandler.
     */
    private final IProgressObserver mIProgressObserver = new IProgressObserver.Stub() {

        @Override
        public void update(int current, int total) throws RemoteException {
            // arg1 carries current and arg2 carries total, and handleMessage reads them back in
            // that order.
            mMainHandler.obtainMessage(MSG_PROGRESS_UPDATE, current, total).sendToTarget();
        }

        @Override
        public void finished(int result) throws RemoteException {
            // The result goes in arg1; arg2 is unused.
            mMainHandler.obtainMessage(MSG_PROGRESS_FINISH, result, 0).sendToTarget();
        }

    };

    private WifiManager.WifiLock mWifiLock;

    UpdateManager(Context application) {
        mApp = application;
        mHttpManager = new HttpManager(mApp, TAG, mIProgressObserver);
        // Needs UpdateMonitor.getInstance to return non-null, which happens only in the app's main
        // process.
        mWifiLock = UpdateMonitor.getInstance(mApp).getWifiManager().createWifiLock(WIFI_LOCK_TAG);
        // The lock is reference counted: each download's release in onPostExecute drops only the
        // acquire of its own onPreExecute.
        mWifiLock.setReferenceCounted(true);

        // The handler is bound to the main looper, so every listener callback runs on the UI
        // thread.
        mMainHandler = new Handler(application.getApplicationContext().getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_PROGRESS_UPDATE: {
                        // Listeners are called in HashMap order, which is not defined. A copy is
                        // walked, so a listener may unregister in its callback.
                        for (DownloadListener ob : new ArrayList<DownloadListener>(mObservers.values())) {
                            ob.onProgress(msg.arg1, msg.arg2);
                        }
                        break;
                    }
                    case MSG_PROGRESS_FINISH: {
                        for (DownloadListener ob : new ArrayList<DownloadListener>(mObservers.values())) {
                            ob.onFinished(msg.arg1);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        };
        // The static reference points to the most recently constructed instance.
        mSelf = this;
    }

    /**
     * Returns null until an UpdateManager has been constructed, which
     * UpdateMonitor.getUpdateManager does lazily.
     */
    public static UpdateManager getUpdateManager() {
        return mSelf;
    }

    /**
     * Like the other updateService helpers, this sends an explicit intent to UpdateSelfService,
     * and START_FLAG tells the service which command to run.
     */
    public static void updateServiceStartDown(Context app) {
        Intent intent = new Intent(app, UpdateSelfService.class);
        intent.putExtra(UpdateSelfService.START_FLAG, UpdateSelfService.MSG_START_DOWNLOAD);
        app.startService(intent);
    }

    public static void updateServiceResumeDown(Context app) {
        Intent intent = new Intent(app, UpdateSelfService.class);
        intent.putExtra(UpdateSelfService.START_FLAG, UpdateSelfService.MSG_RESUME_DOWNLOAD);
        app.startService(intent);

    }

    public static void updateServiceQueryNew(Context app) {
        // State 2 is the value DownloadAsyncTask saves before downloading, so a query is not
        // started while that state is on record; only a log line is written.
        if (Util.getDownloadInfo(app) != null && Util.getDownloadInfo(app).state == 2) {
            Log.i(TAG, "Util.getDownloadInfo(context).state=" + Util.getDownloadInfo(app).state);
        } else {
            Intent intent = new Intent(app, UpdateSelfService.class);
            intent.putExtra(UpdateSelfService.START_FLAG, UpdateSelfService.MSG_QUERY_UPDATE);
            app.startService(intent);
            Logcat.i(TAG, "updateServiceQueryNew MSG_QUERY_UPDATE");
        }
    }

    /**
     * Debounced: a call runs only if more than 3000 ms have passed since the last accepted call.
     * For example, calls at 10000 ms and 12500 ms differ by 2500, so the second is dropped.
     * lastClickTime starts at 0, so the first call always passes.
     */
    public static void updateServiceManualQueryNew(Context app) {
        long currentTime = Calendar.getInstance().getTimeInMillis();
        if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
            lastClickTime = currentTime;
            if (Util.getDownloadInfo(app) != null && Util.getDownloadInfo(app).state == 2) {
                UpdateManager updateManager = getUpdateManager();
                // A listener under UpdateSelfService.TAG counts as a download still being
                // followed, so no new query is sent; without one, the saved info is paused and the
                // manual query goes ahead.
                if (updateManager != null && updateManager.isRegistedObserver(UpdateSelfService.TAG)) {
                    Logcat.i(TAG, "Util.getDownloadInfo(context).state=" + Util.getDownloadInfo(app).state);
                    return;
                } else {
                    //clear download thread
                    Util.getDownloadInfo(app).downloadPaused();
                }
            }
            Intent intent = new Intent(app, UpdateSelfService.class);
            intent.putExtra(UpdateSelfService.START_FLAG, UpdateSelfService.MSG_MANUAL_QUERY);
            app.startService(intent);
            Logcat.i(TAG, "updateServiceQueryNew MSG_QUERY_UPDATE");
        }
    }

    public static void updateServiceDataTraffic(Context app) {
        Intent intent = new Intent(app, UpdateSelfService.class);
        intent.putExtra(UpdateSelfService.START_FLAG, UpdateSelfService.MSG_IGNORE_DATA_TRAFFIC);
        app.startService(intent);
    }

    public static void updateServiceIgnoreMobile(Context app) {
        Intent intent = new Intent(app, UpdateSelfService.class);
        intent.putExtra(UpdateSelfService.START_FLAG, UpdateSelfService.MSG_IGNORE_MOBILE_DOWNLOAD);
        app.startService(intent);
    }

    public static void updateServiceInstallNow(Context app) {
        // The install command is sent only when the saved totalSize equals Util.getDownloadSize;
        // otherwise this does nothing.
        if (Util.getDownloadInfo(app) != null && Util.getDownloadInfo(app).totalSize == Util.getDownloadSize(app)) {
            Logcat.i(TAG, "Util.getDownloadInfo(context).totalSize ==" + Util.getDownloadSize(app));
            Intent intent = new Intent(app, UpdateSelfService.class);
            intent.putExtra(UpdateSelfService.START_FLAG, UpdateSelfService.MSG_INSTALL_NOW);
            app.startService(intent);
        }
    }

    public static void updateServiceShowProgress(Context app) {
        Intent intent = new Intent(app, UpdateSelfService.class);
        intent.putExtra(UpdateSelfService.START_FLAG, UpdateSelfService.MSG_DOWNLOAD_RE_PROGRESS);
        app.startService(intent);
    }

    public static void updateServiceStopNow(Context app) {
        Intent intent = new Intent(app, UpdateSelfService.class);
        intent.putExtra(UpdateSelfService.START_FLAG, UpdateSelfService.MSG_STOP_SELF);
        app.startService(intent);
    }

    private static final int MSG_PROGRESS_UPDATE = 101;

    private static final int MSG_PROGRESS_FINISH = 102;

    /**
     * Listeners keyed by tag, so registering an existing tag replaces the earlier listener.
     * register, unregister and isRegistedObserver lock on this map.
     */
    private final HashMap<String, DownloadListener> mObservers = new HashMap<String, DownloadListener>();

    private Handler mMainHandler;


    public void registerObserver(String tag, DownloadListener ob) {
        synchronized (mObservers) {
            Logcat.d(TAG, "registerObserver" + tag);
            mObservers.put(tag, ob);
        }

    }

    public void unregisterObserver(String tag) {
        synchronized (mObservers) {
            Logcat.d(TAG, "registerObserver" + tag);
            mObservers.remove(tag);
        }
    }

    public boolean isRegistedObserver(String tag) {
        synchronized (mObservers) {
            Logcat.d(TAG, "get registedObserver" + tag);
            // True only when a non-null listener is stored for the tag.
            return mObservers.get(tag) == null ? false : true;
        }

    }

    /**
     * Runs HttpManager.queryUpdate on the caller's thread and returns its result unchanged.
     */
    public int queryUpdate() {
        return mHttpManager.queryUpdate();
    }

    public void downloadUpdate() {
        // Each call makes a new task. The executor has one thread, so a second download waits
        // until the first finishes.
        new DownloadAsyncTask().executeOnExecutor(UpdateMonitor.getQueryRequestExecutor());
    }

    private class DownloadAsyncTask extends AsyncTask<Void, Void, Integer> {

        public void QueryAsyncTask() {
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the thread that called executeOnExecutor, before doInBackground
            // starts.
            super.onPreExecute();
            // the downloading task holds the wifi lock
            mWifiLock.acquire();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // If no DownloadInfo is saved, nothing is written or downloaded, and the task still
            // completes so the lock is released.
            DownloadInfo downInfo = Util.getDownloadInfo(mApp);

            if (downInfo != null) {
                // The state is saved before the download begins so that updateServiceQueryNew,
                // updateServiceManualQueryNew and UpdateMonitor.doOtherInit see state 2 while it
                // runs.
                downInfo.state = 2;
                Util.saveDownloadInfo(mApp, downInfo);
                Util.clearTimeout(mApp);
                if (downInfo != null) {
                    mHttpManager.downloadUpdate(downInfo);
                }
            }
            // Every path returns null, and onPostExecute does not use the result.
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Runs on the main thread after doInBackground returns and drops the acquire made in
            // onPreExecute.
            mWifiLock.release();

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

        }

    }

}
