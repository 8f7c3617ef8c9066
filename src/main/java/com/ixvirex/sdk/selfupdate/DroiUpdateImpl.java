/*
 * Routes a finished update check and the dialog's answer to the next step. notifyUpdateResult acts
 * only on code 1: on the main thread it opens the dialog unless that versionCode is stored as
 * ignored, or else starts a silent download. onDialogResult either downloads with a progress
 * notification or records the ignored version. The static context must already be set by
 * DroiUpdate.update.
 */
package com.ixvirex.sdk.selfupdate;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.ixvirex.sdk.internal.DroiLog;
import com.ixvirex.sdk.utility.DroiDownloadFile;

import java.io.File;

/**
 * Acts on check results and on the dialog's answer. Result codes: 0 no update, 1 update, 2 server
 * error, 3 no answer. Dialog results: 1 download and install, 3 ignore this version.
 */
class DroiUpdateImpl {
    static final String TAG = "DroiUpdateImpl";
    static final String PREFS = "droi_update";
    static final String IGNORED_VERSION = "ignored_version";
    /**
     * Every progress notification uses this id, so each show replaces the previous one instead of
     * stacking.
     */
    static final int NOTIFICATION_ID = 0x0d201;

    /** The application context, kept by DroiUpdate.update. */
    static Context context;

    static void notifyUpdateResult(int code, final DroiUpdateResponse response) {
        DroiLog.i(TAG, "notifyUpdateResult:" + code);
        if (code != 1) {
            return;
        }
        // Posted to the main looper so the dialog or download starts on the main thread, whatever
        // thread reported the result.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (UpdateConfig.showDialog) {
                    // With the default -1 nothing is skipped until a version is ignored. Only an
                    // offer with exactly the stored versionCode is skipped, so a newer one shows
                    // again.
                    if (prefs(context).getInt(IGNORED_VERSION, -1) == response.versionCode) {
                        DroiLog.i(TAG, "version ignored:" + response.versionCode);
                        return;
                    }
                    // NEW_TASK is needed because the application context is not an activity.
                    context.startActivity(new Intent(context, DroiUpdateDialogActivity.class)
                            .putExtra(DroiUpdateDialogActivity.EXTRA_INFO, response.json)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else if (UpdateConfig.silentDownload) {
                    DroiUpdate.downloadApp(context, response, new InstallOnFinishListener(new ApkInstaller(), context));
                }
            }
        });
    }

    static void onDialogResult(Context ctx, int result, DroiUpdateResponse info) {
        DroiLog.i(TAG, "dialog result:" + result);
        if (result == 1) {
            DroiUpdate.downloadApp(ctx, info, new NotificationListener(ctx));
        } else if (result == 3) {
            // Only one ignored version is kept, so ignoring a newer offer replaces the older
            // entry.
            prefs(ctx).edit().putInt(IGNORED_VERSION, info.versionCode).apply();
        }
    }

    static void handleInappUpdate(DroiInappUpdateResponse response, String versionName, DroiInappUpdateListener listener) {
        // Named after the caller's versionName with no extension, e.g. 2.1 gives droi_inapp_2.1.
        File file = new File(context.getExternalFilesDir(null), "droi_inapp_" + versionName);
        new DroiDownloadFile(response.url, file, new InappDownloadListenerAdapter(listener, response)).start();
    }

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** A text of res/values/droi_strings.xml, looked up by name. */
    static String text(Context ctx, String name, Object... args) {
        // A name missing from the resources resolves to id 0, and getString then throws
        // Resources.NotFoundException. args fill the string's format placeholders.
        return ctx.getString(ctx.getResources().getIdentifier(name, "string", ctx.getPackageName()), args);
    }

    /** Shows the download in a notification and installs the finished file. */
    static class NotificationListener implements DroiDownloadListener {
        final Context context;
        final NotificationManager manager;

        NotificationListener(Context ctx) {
            context = ctx.getApplicationContext();
            manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        void show(int progress, String text, boolean done) {
            NotificationBuilder builder = new NotificationBuilder(context)
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                    .setContentText(text).setTicker(text).setProgress(progress).setAutoCancel(done);
            manager.notify(NOTIFICATION_ID, builder.build());
        }

        @Override
        public void onStart(long size) {
            show(0, text(context, "droi_downloading", "0%"), false);
        }

        @Override
        public void onProgress(float progress) {
            // The float percent is truncated for both bar and text, e.g. 42.9 shows 42%.
            show((int) progress, text(context, "droi_downloading", (int) progress + "%"), false);
        }

        @Override
        public void onPatching() {
            show(100, text(context, "droi_patching"), false);
        }

        @Override
        public void onFinished(File file) {
            show(100, text(context, "droi_downloaded"), true);
            // Mode 1 marks this as the notification download for ApkInstaller.
            DroiUpdate.installApp(context, file, 1);
        }

        @Override
        public void onFailed(int code) {
            show(0, text(context, "droi_download_failed"), true);
        }
    }
}
