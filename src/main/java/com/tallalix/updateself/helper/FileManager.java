/*
 * Reconciles files left by an earlier update download with a newly announced update, and installs
 * the apk once its MD5 matches the saved download record. Both methods read that record through
 * Util.getDownloadInfo and find the finished apk and the partial download file through
 * DownloadInfo. Installation sends a broadcast first and then tries Util.backgroundInstallAPK.
 * Only if that returns false does it open the system package installer through an ACTION_VIEW
 * intent.
 */
package com.tallalix.updateself.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateUtils;

import com.tallalix.updateself.download.DownloadInfo;
import com.tallalix.updateself.download.HttpManager;

import java.io.File;

public class FileManager {
    private static final String TAG = "FileManager";

    /**
     * Cleans up files left by a previous download.
     *
     * @return 1 if a verified apk was handed to the installer, 2 if a recent partial
     *         download can be resumed, 0 otherwise
     */
    public static int deleteUnuselessFile(Context context, HttpManager.NewUpdateInfo info) {
        DownloadInfo preDownInfo = Util.getDownloadInfo(context);
        if (preDownInfo == null) {
            Logcat.e(TAG, "deleteUnuselessFile no history download info exist, do nothing");
            return 0;
        }
        if (info == null) {
            Logcat.e(TAG, "deleteUnuselessFile no new download info exist, do nothing");
            return 0;
        }
        // When the saved record's MD5 differs from the new update's, both old files are removed.
        // The checks below then normally find nothing, and the method returns 0.
        if (!preDownInfo.md5.equals(info.md5)) {
            Logcat.e(TAG, "deleteUnuselessFile delete history download info exist, do nothing");

            File preApkFile = preDownInfo.getApkFile(context);
            if (preApkFile.exists()) {
                preApkFile.delete();
            }

            File preTmpFile = preDownInfo.getDownloadFile(context);
            if (preTmpFile.exists()) {
                preTmpFile.delete();
            }
        }

        File preApkFile = preDownInfo.getApkFile(context);
        if (preApkFile.exists()) {
            // The whole apk is hashed, so a truncated or corrupted file fails the comparison. It
            // is then deleted in the else branch instead of being installed.
            String fileMd5 = Util.getFileMd5(preApkFile.getAbsolutePath());
            if (fileMd5.equals(preDownInfo.md5)) {
                Logcat.e(TAG, "deleteUnuselessFile INSTALL_APK_QUIETLY, do nothing");
                Intent i = new Intent("android.intent.action.INSTALL_APK_QUIETLY");
                i.putExtra("package", context.getPackageName());
                context.sendBroadcast(i);
                boolean installRes = Util.backgroundInstallAPK(preApkFile);
                if (!installRes) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // FLAG_ACTIVITY_NEW_TASK is needed because the context here need not be an
                    // Activity, and starting an activity from a non-Activity context without it
                    // throws.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setDataAndType(Uri.fromFile(preApkFile),
                                          "application/vnd.android.package-archive");
                    context.startActivity(intent);
                }
                return 1;
            } else {
                Logcat.e(TAG, "deleteUnuselessFile INSTALL_APK_QUIETLY, do nothing");
                preApkFile.delete();
            }
        }

        File preTmpFile = preDownInfo.getDownloadFile(context);
        // Example: a 5 MB file with state 3, last modified two days ago, passes all three tests
        // and yields 2. The same file at 800 bytes, with any other state, or eight days old is
        // deleted instead.
        if (preTmpFile.exists()) {
            // a partial download younger than seven days can be resumed
            if ((preTmpFile.length() <= 1024)
                || (preDownInfo.state != 3)
                || (System.currentTimeMillis() - preTmpFile.lastModified()
                    >= DateUtils.WEEK_IN_MILLIS)) {
                Logcat.d(TAG, "delete old download file");
                preTmpFile.delete();
            } else {
                return 2;
            }
        }
        return 0;
    }

    public static void installApkFile(Context context) {
        DownloadInfo downInfo = Util.getDownloadInfo(context);
        if (downInfo == null) {
            Logcat.e(TAG, "installApkFile apk file incorrect, file not found");
            return;
        }
        File apkFile = downInfo.getApkFile(context);
        // The body runs when the record reports a complete download or the apk file is present;
        // otherwise the method returns with no effect. The record is saved again before the file
        // is hashed.
        if ((downInfo.downloadComplete(context)) || (apkFile.exists())) {
            Util.saveDownloadInfo(context, downInfo);
            String fileMd5 = Util.getFileMd5(apkFile.getAbsolutePath());
            if (!fileMd5.equals(downInfo.md5)) {
                Logcat.e(TAG, "installApkFile apk file incorrect, file md5: " + fileMd5);
                Logcat.e(TAG, "installApkFile apk file incorrect, right md5:" + downInfo.md5);
                return;
            }

            Intent i = new Intent("android.intent.action.ZHUOYOU_INSTALL_APK_QUIETLY");
            i.putExtra("package", context.getPackageName());
            // Only receivers holding the permission named here receive this broadcast.
            context.sendBroadcast(i, "com.zhuoyi.app.permission.INTERNEL_FLAG");

            boolean installRes = Util.backgroundInstallAPK(apkFile);
            if (!installRes) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.fromFile(apkFile),
                                      "application/vnd.android.package-archive");
                context.startActivity(intent);
            }
        }
    }
}
