/*
 * Builds and posts the self-update notifications: download progress, new version available,
 * download paused, download finished, install success and two failure messages. Every one is
 * posted under the single id NOTIFY_ID, so each post replaces whatever was showing. Most methods
 * call cancel() first, which also clears the mobile-data flag; notifyUpdatePaused sets that flag
 * again afterwards, and notifyUpdate skips cancel() so progress redraws in place. Texts are
 * resource strings looked up by name through CPResourceUtil, and methods that show version details
 * post nothing when Util.getNewInfo returns null.
 */
package com.tallalix.updateself.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.tallalix.updateself.UpdateSelfIntent;
import com.tallalix.updateself.app.UpdateSelfService;
import com.tallalix.updateself.download.HttpManager;
import com.tallalix.updateself.util.CPResourceUtil;
import com.tallalix.updateself.util.Utils;
import com.tallalix.updateself.widget.NotificationEndButton;

/**
 * Notification to show update info.<br>
 * NEVER THREAD SAFE
 */
public class NotificationHelper {
	public static final String NOTIFY_EXTRA = "notify_extra";
	/**
	 * Boolean extra put on the install-now broadcast by notifyUpdatePaused, carrying whether the
	 * pause was offered because the network is mobile.
	 */
	public static final String NOTIFY_IGNORE_MOBILE = "ignore_mobile";
	public static final int NOTIFY_ID = 88766;
	/**
	 * Only this flag and FLAG_UPDATE_FAILED_FILE_MISSING are accepted by notifyAction; any other
	 * value throws.
	 */
	public static final int FLAG_UPDATE_FAILED_NO_SPACE = 11;
	public static final int FLAG_UPDATE_FAILED_FILE_MISSING = 12;

	private static final String TAG = "NotifyHelper";
	/**
	 * Static but reassigned by every constructor, so the context of the most recently built helper
	 * decides the icon used by all instances.
	 */
	private static int NOTIFY_SMALL_ICON;

	private Context mContext;
	private NotificationManager mNotificationManager;
	/**
	 * True only after notifyUpdatePaused(true) and until the next cancel(), which every other
	 * posting path except notifyUpdate triggers.
	 */
	private boolean mUseMobile = false;

	public NotificationHelper(Context context) {
		mContext = context.getApplicationContext();
		mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// A result of -1 from readDefaultIcon falls back to the drawable named
		// updateself_ic_notify_small; otherwise the configured icon is used.
		NOTIFY_SMALL_ICON = Util.readDefaultIcon(mContext) == -1 ? CPResourceUtil
				.getDrawableId(mContext, "updateself_ic_notify_small") : Util
				.readDefaultIcon(mContext);
	}

	/**
	 * Removes the shown notification and resets mUseMobile, so anything posted after it starts
	 * with the flag false.
	 */
	public void cancel() {
		mUseMobile = false;
		mNotificationManager.cancel(NOTIFY_ID);
	}

	/**
	 * Posts a failure message chosen by flag, for example FLAG_UPDATE_FAILED_NO_SPACE shows the
	 * no-enough-space text.
	 */
	public void notifyAction(int flag) {
		CharSequence title = mContext.getString(CPResourceUtil.getStringId(mContext, "app_name"));
		Notification.Builder builder = new Notification.Builder(mContext)
				.setSmallIcon(NOTIFY_SMALL_ICON).setContentTitle(title);

		Notification notification;
		switch (flag) {
			case FLAG_UPDATE_FAILED_NO_SPACE:
				builder.setContentText(mContext
						.getString(CPResourceUtil.getStringId(mContext, "updateself_no_enough_space_notice")));
				// Builder.build() is used only above Jelly Bean; older platforms take the earlier
				// getNotification() call.
				notification = (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) ? builder.build() : builder.getNotification();
				// Together with FLAG_AUTO_CANCEL the message cannot be swiped away but is removed
				// once the user taps it.
				notification.flags |= Notification.FLAG_NO_CLEAR;
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				break;
			case FLAG_UPDATE_FAILED_FILE_MISSING:
				builder.setContentText(mContext
						.getString(CPResourceUtil.getStringId(mContext, "updateself_downloaded_file_error")));
				notification = (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) ? builder.build() : builder.getNotification();
				notification.flags |= Notification.FLAG_NO_CLEAR;
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				break;
			default:
				throw new IllegalArgumentException("Unknown flag " + flag);
		}
		cancel();
		mNotificationManager.notify(NOTIFY_ID, notification);
	}

	public void notifyUpdateNewVersion() {
		// Null info means no pending update, and nothing is posted.
		HttpManager.NewUpdateInfo info = Util.getNewInfo(mContext);
		if (info != null) {
			CharSequence title = mContext.getString(CPResourceUtil.getStringId(mContext, "app_name"));
			CharSequence text = new StringBuilder()
					.append(mContext.getString(CPResourceUtil.getStringId(mContext, "updateself_version_code"),
							info.verCode))
					.append(" ")
					.append(mContext
							.getString(CPResourceUtil.getStringId(mContext, "updateself_version_size"),
									Utils.formatSize(info.totelsize)))
					.toString();

			Intent rightNowIntent = new Intent(UpdateSelfIntent.ACTION_APK_INSTALL_RIGHTNOW);
			rightNowIntent.setPackage(Util.getPackageName(mContext.getApplicationContext()));
			// Request code 0 with FLAG_UPDATE_CURRENT reuses the PendingIntent shared with
			// notifyUpdatePaused, replacing its extras, so the ignore_mobile extra set there is
			// dropped here.
			PendingIntent rightNotIntent = PendingIntent.getBroadcast(mContext, 0, rightNowIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			Notification.Builder builder = new NotificationEndButton.Builder(
					mContext)
					.setSmallIcon(
							NOTIFY_SMALL_ICON)
					.setContentTitle(title)
					.setContentText(text)
					.setButtonText(mContext.getText(CPResourceUtil
							.getStringId(mContext, "updateself_update_right_now")))
					.setButtonIntent(rightNotIntent);
			// FLAG_NO_CLEAR without auto-cancel keeps this offer visible until another
			// notification replaces it or cancel() runs.
			Notification notification = (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) ? builder.build() : builder
					.getNotification();
			notification.flags |= Notification.FLAG_NO_CLEAR;

			cancel();
			mNotificationManager.notify(NOTIFY_ID, notification);
		}
	}

	public void notifyUpdatePaused(boolean isMobile) {
		HttpManager.NewUpdateInfo info = Util.getNewInfo(mContext);
		if (info != null) {
			CharSequence title = mContext.getString(CPResourceUtil.getStringId(mContext, "app_name"));
			CharSequence text;
			if (isMobile) {
				text = mContext.getText(CPResourceUtil.getStringId(mContext, "updateself_download_continue_mobile"));
			} else {
				text = mContext.getText(CPResourceUtil.getStringId(mContext, "updateself_network_error"));
			}
			Logcat.d(TAG, "notifyUpdatePaused isMobile " + isMobile);
			Intent rightNowIntent = new Intent(UpdateSelfIntent.ACTION_APK_INSTALL_RIGHTNOW);
			rightNowIntent.setPackage(Util
					.getPackageName(mContext.getApplicationContext()));
			// Lets the receiver of the install-now broadcast know whether continuing should
			// proceed on mobile data.
			rightNowIntent.putExtra(NOTIFY_IGNORE_MOBILE, isMobile);
			PendingIntent rightNotIntent = PendingIntent.getBroadcast(mContext, 0, rightNowIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			Notification.Builder builder = new NotificationEndButton.Builder(
					mContext)
					.setSmallIcon(
							NOTIFY_SMALL_ICON)
					.setContentTitle(title)
					.setContentText(text)
					.setButtonText(mContext.getText(CPResourceUtil
							.getStringId(mContext, "updateself_download_continue")))
					.setButtonIntent(rightNotIntent);
			Notification notification = (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) ? builder.build() : builder
					.getNotification();
			notification.flags |= Notification.FLAG_NO_CLEAR;

			cancel();
			mNotificationManager.notify(NOTIFY_ID, notification);
			// Set after cancel() because cancel() resets the flag; assigning it earlier would be
			// lost.
			mUseMobile = isMobile;
		}
	}

	public void notifyInstallSuccess() {
		String packageName = Util.getPackageName(mContext);
		// The returned package info is not used.
		Util.getPackageInfo(mContext, packageName);

		String text = mContext.getString(
				CPResourceUtil.getStringId(mContext, "updateself_notify_success_arg"),
				mContext.getText(CPResourceUtil.getStringId(mContext, "app_name")));
		Notification.Builder builder = new Notification.Builder(mContext)
				.setSmallIcon(NOTIFY_SMALL_ICON)
				.setContentTitle(
						mContext.getText(CPResourceUtil.getStringId(mContext, "updateself_notify_success_congrate")))
				.setContentText(text);
		Notification notification = (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) ? builder.build() : builder
				.getNotification();
		// Auto-cancel without FLAG_NO_CLEAR, so the user may swipe it away or tap to dismiss it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		cancel();
		mNotificationManager.notify(NOTIFY_ID, notification);
	}

	public void notifyDownloadSuccess() {
		HttpManager.NewUpdateInfo info = Util.getNewInfo(mContext);
		if (info != null) {
			String packageName = Util.getPackageName(mContext.getApplicationContext());
			Util.getPackageInfo(mContext, packageName);

			CharSequence title = mContext.getString(
					CPResourceUtil.getStringId(mContext, "updateself_download_sucessed"),
					mContext.getString(CPResourceUtil.getStringId(mContext, "app_name")));
			CharSequence text = new StringBuilder()
					.append(mContext.getString(CPResourceUtil.getStringId(mContext, "updateself_version_code"),
							info.verCode))
					.append(" ")
					.append(mContext
							.getString(CPResourceUtil.getStringId(mContext, "updateself_version_size"),
									Utils.formatSize(info.totelsize)))
					.toString();
			// Tapping starts UpdateSelfService with START_FLAG set to MSG_INSTALL_NOW so
			// installation begins.
			Intent startIntent = new Intent(mContext, UpdateSelfService.class);
			startIntent.putExtra(UpdateSelfService.START_FLAG, UpdateSelfService.MSG_INSTALL_NOW);

			PendingIntent contentIntent = PendingIntent.getService(mContext, 0, startIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			Notification.Builder builder = new Notification.Builder(mContext)
					.setSmallIcon(NOTIFY_SMALL_ICON).setContentTitle(title)
					.setContentText(text).setContentIntent(contentIntent);
			Notification notification = (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) ? builder.build() : builder
					.getNotification();
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			cancel();
			mNotificationManager.notify(NOTIFY_ID, notification);
		}
	}

	/**
	 * Redraws progress, e.g. progress 50 of max 200 gives a bar at a quarter and text from
	 * formatProgress(0.25), such as "25%".
	 */
	public void notifyUpdate(int progress, int max) {
		HttpManager.NewUpdateInfo info = Util.getNewInfo(mContext);
		if (info != null) {
			CharSequence title = mContext.getString(CPResourceUtil.getStringId(mContext, "app_name"));
			Notification.Builder builder = new Notification.Builder(mContext.getApplicationContext()).setOngoing(true)
					.setSmallIcon(NOTIFY_SMALL_ICON).setProgress(max, progress, false).setContentTitle(title)
					.setContentText(TextHelper.formatProgress((float) progress / (float) max));
			// Minimum priority is applied only on the build() path, keeping the ongoing progress
			// low in the shade.
			Notification notification = (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) ? builder.setPriority(Notification.PRIORITY_MIN)
					.build() : builder.getNotification();
			// No cancel() here, so repeated calls update the same notification and mUseMobile
			// keeps its value.
			mNotificationManager.notify(NOTIFY_ID, notification);
		}
	}

	public void notifyTest() {
		Intent rightNowIntent = new Intent(UpdateSelfIntent.ACTION_APK_INSTALL_RIGHTNOW);
		rightNowIntent.setPackage(Util.getPackageName(mContext));
		PendingIntent rightNotIntent = PendingIntent.getBroadcast(mContext, 0, rightNowIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// The builder is created but never posted.
		new Notification.Builder(mContext).setOngoing(true).setSmallIcon(NOTIFY_SMALL_ICON).setContentTitle("test").setContentText("test").setContentIntent(rightNotIntent);
	}
	
	public boolean isNotifyShowingMobile() {
		return mUseMobile;
	}
}
