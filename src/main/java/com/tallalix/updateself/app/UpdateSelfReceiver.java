/*
 * Handles the broadcasts that drive update queries and downloads: connectivity changes, the
 * monitor's periodic action, first entry and install-now. Each call stops unless an UpdateMonitor
 * instance exists, then caches that instance's NetworkHelper for every later step. Requests pass
 * through several gates: network up, uptime, the monitor's query schedule, Wi-Fi, battery and
 * saved download state. Those that pass end in an UpdateManager call or in starting
 * UpdateSelfService.
 */
package com.tallalix.updateself.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import com.tallalix.updateself.UpdateSelfIntent;
import com.tallalix.updateself.custom.Configuration;
import com.tallalix.updateself.download.DownloadInfo;
import com.tallalix.updateself.helper.Logcat;
import com.tallalix.updateself.helper.NetworkHelper;
import com.tallalix.updateself.helper.NotificationHelper;
import com.tallalix.updateself.helper.SystemInfo;
import com.tallalix.updateself.helper.Util;
import com.tallalix.updateself.update.UpdateManager;
import com.tallalix.updateself.update.UpdateMonitor;
import com.tallalix.updateself.util.CPResourceUtil;
import com.tallalix.updateself.util.UiUtils;

import java.io.File;

public class UpdateSelfReceiver extends BroadcastReceiver {

	private final String TAG = "UpdateReceiver";
	/**
	 * This threshold goes to SystemInfo.isBatteryReliable, and only for automatic downloads;
	 * install-now never checks the battery.
	 */
	private static final float DOWNLOAD_AUTO_POWER_THRESHOLD = 0.2f;

	/**
	 * Refreshed at the start of every onReceive, and the private methods rely on it being set.
	 */
	private NetworkHelper mNetworkHelper;

	public UpdateSelfReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Context appContext = context.getApplicationContext();

		if (UpdateMonitor.getInstance(appContext)== null){
			Logcat.d(TAG, "onReceive action, but is not main progress " + action);
			return;
		}

		mNetworkHelper = UpdateMonitor.getInstance(appContext).getNetworkHelper();
		Logcat.d(TAG, "onReceive action " + action);

		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			// Acts only when getAvailableNetworkType returns a value above -1.
			if(NetworkHelper.getAvailableNetworkType(appContext, intent) > -1){
				onConnectivityChanged(appContext);
			}
		} else if (action.equals(UpdateMonitor.MONITOR_INTENT_ACTION)) {
			// The periodic action requests only a query and never an auto-download.
			dealQueryAndAutoDownload(appContext, true, false);
		} else if (action.equals(UpdateSelfIntent.ACTION_FIRST_ENTER)) {
			// Runs before doFirstCheck, so leftover update data is handled before any new query.
			checkUpdateSuccessed(appContext);
			doFirstCheck(appContext);
		} else if (UpdateSelfIntent.ACTION_APK_INSTALL_RIGHTNOW.equals(action)) {
			startDownloadRightnow(appContext, intent.getBooleanExtra(NotificationHelper.NOTIFY_IGNORE_MOBILE, false));
		}
	}

	/**
	 * Returns true when it takes a query path, which makes onConnectivityChanged skip its own
	 * checks. In the main process with the first-enter flag false, it queries without consulting
	 * the schedule.
	 */
	private boolean doFirstCheck(Context context) {
		if(checkBootTime() && mNetworkHelper.isNetEnable()) {
			Logcat.d(TAG, "Util.getFirstEnter(context)" + Util.getFirstEnter(context));
			if(UpdateMonitor.isMainProcess(context) && Util.getFirstEnter(context) == false) {
				UpdateManager.updateServiceQueryNew(context);
				return true;
			} else {
				if(UpdateMonitor.shouldExecuteQuery(context)) {
					dealQueryAndAutoDownload(context, true, false);
					return true;
				}
			}
		}
		return false;
	}

	private boolean checkBootTime() {
		// elapsedRealtime counts milliseconds since boot, including sleep.
		return SystemClock.elapsedRealtime() > Configuration.Query.QUERY_ELAPSED_INTERVAL;
	}

	private void onConnectivityChanged(Context context) {
		if(mNetworkHelper.isNetEnable() == false) {
			Logcat.v(TAG, "network error, Audo download disabled.");
		} else {
			if(doFirstCheck(context)) {
				Logcat.v(TAG, "do first check, not to re-check.");
				return;
			}

			// With no saved update or download info, a fresh query is tried instead.
			if(Util.getNewInfo(context) == null || Util.getDownloadInfo(context) == null) {
				dealQueryAndAutoDownload(context, true, false);
			} else {
				Logcat.v(TAG, "getDownloadInfo state."+Util.getDownloadInfo(context).state + Util.getDownloadSize(context) + UpdateMonitor.getInstance(context).getShowDialogId());
				// States 2 and 4 go to the download branch only.
				// checkAutoDownloadAllowed_downloadState then refuses state 2, so only state 4 can
				// start a download.
				if(Util.getDownloadInfo(context).state == 2 || Util.getDownloadInfo(context).state == 4) {
					dealQueryAndAutoDownload(context, false, true);
				} else if(Util.getDownloadSize(context) > 0) {
					if (mNetworkHelper.isWifiActive()) {
						startDownloadRightnow(context, false);
					}else {
						Logcat.v(TAG, "mobile - network error,Audo download disabled.");
						// On mobile data, the service is started with MSG_DOWNLOAD_NOT_WIFI only when
						// dialog id 2 is not showing and no mobile-network notification is up. This
						// keeps it from repeating.
						if(UpdateMonitor.getInstance(context).getShowDialogId() != 2
							&& UpdateMonitor.getInstance(context).getNotificationHelper().isNotifyShowingMobile()==false){
							Intent intent = new Intent(context, UpdateSelfService.class);
							intent.putExtra(UpdateSelfService.START_FLAG, UpdateSelfService.MSG_DOWNLOAD_NOT_WIFI);
							context.startService(intent);
						}else {
							Logcat.v(TAG, "mobile - mobile-network is showing." + UpdateMonitor.getInstance(context).getNotificationHelper().isNotifyShowingMobile());
						}
					}
				}
			}
		}
	}

	/**
	 * With no network, it collapses the status bar and shows an error toast. Otherwise, unless the
	 * download state is 2, it cancels dialogs and starts the download, with ignoreMobile choosing
	 * updateServiceIgnoreMobile over updateServiceStartDown.
	 */
	private void startDownloadRightnow(Context context, boolean ignoreMobile) {
		if(mNetworkHelper.isNetEnable() == false) {
			Logcat.v(TAG, "network error, Audo download disabled.");
			UpdateMonitor.getInstance(context).getStatusBarManager().collapsePanels();
			UiUtils.showToast(context, CPResourceUtil.getStringId(context,"updateself_network_error"));
		} else {
			if(checkAutoDownloadAllowed_downloadState(Util.getDownloadInfo(context)) == false) {
				Logcat.v(TAG, "Auto(Download), Not allowed by downloading.....");
			} else {
				Intent intent = new Intent(UpdateSelfIntent.ACTION_CANCEL_DIALOG);
				// setPackage limits the broadcast to this app.
				intent.setPackage(context.getPackageName());
				context.getApplicationContext().sendBroadcast(intent);
				Logcat.v(TAG, "startDownloadRightnow is ignore mobile"+ignoreMobile);
				if(ignoreMobile){
					UpdateManager.updateServiceIgnoreMobile(context);
				}else {
					UpdateManager.updateServiceStartDown(context);
				}

			}
		}
	}

	/**
	 * A successful query request returns at once, so a single call never queries and downloads
	 * both. Downloading also needs active Wi-Fi and must pass the battery check.
	 */
	private void dealQueryAndAutoDownload(Context context, boolean checkQuery, boolean checkDownload) {
		if(mNetworkHelper.isNetEnable() == false) {
			Logcat.v(TAG, "network error, Audo download disabled.");
		} else {
			//Query new.
			if(checkQuery){
				if (UpdateMonitor.shouldExecuteQuery(context)== false) {
					Logcat.v(TAG, "Auto(Download), Not allowed by time plan.");
				} else {
					if(checkBootTime()== false){
						Logcat.v(TAG, "Auto(Download), Not allowed by time plan.");
					} else {
						if(checkAutoDownloadAllowed_downloadState(Util.getDownloadInfo(context)) == false) {
							Logcat.v(TAG, "Auto(Download), Not allowed by downloading.....");
						} else {
							Logcat.d(TAG, "Auto(Query), Do querying...");
							UpdateManager.updateServiceQueryNew(context);
							return;
						}
					}
				}
			}

			//auto download pkg
			if(checkDownload){
				if (UpdateMonitor.shouldExecuteQuery(context)== false) {
					Logcat.v(TAG, "Auto(Download), Not allowed by time plan.");
				} else if (mNetworkHelper.isWifiActive() == false) {
					Logcat.v(TAG, "Auto(Download), Not allowed by mobile-network condition.");
				} else if (SystemInfo.isBatteryReliable(context, DOWNLOAD_AUTO_POWER_THRESHOLD) == false) {
					Logcat.v(TAG, "Auto(Download), Not allowed by battery condition.");
				} else if(checkAutoDownloadAllowed_downloadState(Util.getDownloadInfo(context)) == false) {
					Logcat.v(TAG, "Auto(Download), Not allowed by downloading.....");
				} else {
					UpdateManager.updateServiceStartDown(context);
				}
			}

		}
	}

	/**
	 * Only state 2 blocks; null info or any other state is allowed.
	 */
	private boolean checkAutoDownloadAllowed_downloadState(DownloadInfo downloadInfo) {
		if(downloadInfo != null) {
			Logcat.v(TAG, "Auto(Download), Not allowed by downloading....." + downloadInfo.state);
			switch (downloadInfo.state) {
			case 2:
				return false;
			default:
				break;
			}
		}
		return true;
	}

	/**
	 * An update counts as successful only when an old version is saved (not -1), download info
	 * exists and the installed versionCode is higher. For example, old 5 with installed 6
	 * succeeds, while installed 5 calls updateServiceInstallNow. On success, a notice is shown
	 * unless the type is 2, then the APK is deleted and all saved info is cleared.
	 */
	private void checkUpdateSuccessed(Context context) {
		boolean updateSucessed = false;
		String pkgName = context.getPackageName();
		PackageInfo pkgInfo = Util.getPackageInfo(context, pkgName);

		Logcat.d(TAG, "current code "+pkgInfo.versionCode+Util.getOldVersion(context));
		if(Util.getOldVersion(context) == -1 || Util.getDownloadInfo(context) == null) {
			updateSucessed = false;
		} else {
			if(pkgInfo.versionCode > Util.getOldVersion(context)) {
				updateSucessed = true;
			} else {
		        updateSucessed = false;
			}
		}

		//delete data and apk file if update successed.
		if(updateSucessed) {
			DownloadInfo preDownInfo = Util.getDownloadInfo(context);
			if(preDownInfo != null) {

				if(preDownInfo.type != 2){
					UpdateMonitor.getInstance(context).getNotificationHelper().notifyInstallSuccess();
				}

				File preApkFile = preDownInfo.getApkFile(context);
				if(preApkFile.exists()) {
					preApkFile.delete();
				}
				Util.ClearAllSaveInfo(context);
			}
		}else {
			UpdateManager.updateServiceInstallNow(context);
		}
	}
}
