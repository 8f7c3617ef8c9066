/*
 * Keeps the application context for DroiUpdateImpl and, when UpdateConfig.checkOnStart is set,
 * starts UpdateCheckTask on its own thread. downloadApp adapts DroiDownloadFile's per-file events
 * to a DroiDownloadListener, and installApp passes the file and mode to ApkInstaller.
 */
package com.ixvirex.sdk.selfupdate;

import android.content.Context;

import com.ixvirex.sdk.DroiError;
import com.ixvirex.sdk.internal.DroiLog;
import com.ixvirex.sdk.utility.DroiDownloadFile;

import java.io.File;

/**
 * Entry point of the update SDK: update(context) checks the server for a new version.
 */
public class DroiUpdate {

    public static void update(Context context) {
        // Stored before the check starts, since DroiUpdateImpl later starts activities and
        // downloads with this context.
        DroiUpdateImpl.context = context.getApplicationContext();
        if (UpdateConfig.checkOnStart) {
            new Thread(new UpdateCheckTask(DroiUpdateImpl.context), "DroiUpdateCheck").start();
        }
    }

    /** Downloads the offered apk. */
    static void downloadApp(Context context, final DroiUpdateResponse info, final DroiDownloadListener listener) {
        // One file per version in the app's external files dir, e.g. versionCode 42 gives
        // droi_update_42.apk; downloading the same version again writes over it.
        final File file = new File(context.getExternalFilesDir(null), "droi_update_" + info.versionCode + ".apk");
        new DroiDownloadFile(info.url, file, new DroiDownloadFile.DroiDownloadFileEventListener() {
            @Override
            public void onStart(String fileName, long totalSize) {
                listener.onStart(totalSize);
            }

            @Override
            public void onProgress(String fileName, float percent) {
                listener.onProgress(percent);
            }

            @Override
            public void onFinished(String fileName, String localPath) {
                listener.onFinished(file);
            }

            @Override
            public void onFailed(String fileName, DroiError error) {
                // Only the message is logged; the listener gets just the code, 1 for an HTTP
                // status and 2 for a network or file error.
                DroiLog.i(DroiUpdateImpl.TAG, "download:failed:" + error.message);
                listener.onFailed(error.code);
            }
        }).start();
    }

    static void installApp(Context context, File file, int mode) {
        new ApkInstaller().install(context, file, mode);
    }
}
