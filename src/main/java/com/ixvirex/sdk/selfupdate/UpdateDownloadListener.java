/*
 * Updates the dialog's progress views, found again under parent.progressView on each event, and
 * relabels the dialog's redownloadButton by resource name.
 */
package com.ixvirex.sdk.selfupdate;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

/**
 * Shows a forced update's download inside the dialog; installs the finished file, and offers
 * the redownload button after a failure.
 */
class UpdateDownloadListener implements DroiDownloadListener {
    final UpdateButtonListener parent;

    UpdateDownloadListener(UpdateButtonListener parent) {
        this.parent = parent;
    }

    private void show(int progress, String text) {
        ((ProgressBar) parent.progressView.findViewById(R.id.droi_update_progressbar)).setProgress(progress);
        ((TextView) parent.progressView.findViewById(R.id.droi_update_progress_textview)).setText(text);
    }

    private void showButton(String name) {
        parent.dialog.redownloadButton.setText(DroiUpdateImpl.text(parent.dialog, name));
        parent.dialog.redownloadButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart(long size) {
        show(0, "0%");
    }

    @Override
    public void onProgress(float progress) {
        // Truncated for both bar and text, e.g. 57.8 shows 57%.
        show((int) progress, (int) progress + "%");
    }

    @Override
    public void onPatching() {
        show(100, DroiUpdateImpl.text(parent.dialog, "droi_patching"));
    }

    @Override
    public void onFinished(File file) {
        parent.dialog.downloadedFile = file;
        DroiUpdateDialogActivity.isDownloaded = true;
        show(100, DroiUpdateImpl.text(parent.dialog, "droi_downloaded"));
        showButton("droi_insatll");
        // Mode 2 marks this as the forced dialog's download for ApkInstaller.
        DroiUpdate.installApp(parent.dialog.context, file, 2);
    }

    @Override
    public void onFailed(int code) {
        show(0, DroiUpdateImpl.text(parent.dialog, "droi_download_failed"));
        showButton("droi_redownload");
    }
}
