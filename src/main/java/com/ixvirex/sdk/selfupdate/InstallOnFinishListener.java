/*
 * Download listener that ignores every event except completion, and then passes the finished file
 * to the supplied installer using the stored context.
 */
package com.ixvirex.sdk.selfupdate;

import android.content.Context;

import java.io.File;

class InstallOnFinishListener implements DroiDownloadListener {
    final ApkInstaller installer;
    final Context context;

    InstallOnFinishListener(ApkInstaller installer, Context ctx) {
        this.installer = installer;
        this.context = ctx;
    }

    @Override
    public void onFailed(int code) {}

    @Override
    public void onFinished(File file) {
        installer.install(context, file, 3);
    }

    @Override
    public void onPatching() {
        // Nothing to do
    }

    @Override
    public void onProgress(float progress) {
        // Nothing to do
    }

    @Override
    public void onStart(long size) {
        // Nothing to do
    }
}
