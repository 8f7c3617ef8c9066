package com.ixvirex.sdk.selfupdate;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixvirex.sdk.internal.DroiLog;

import java.io.File;

/**
 * Hands a downloaded apk to the system installer. The mode tells who asked: 1 the notification
 * download, 2 the forced dialog, 3 a silent download.
 */
class ApkInstaller {
    void install(Context context, File file, int mode) {
        DroiLog.i("ApkInstaller", "install:" + file + " mode:" + mode);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
