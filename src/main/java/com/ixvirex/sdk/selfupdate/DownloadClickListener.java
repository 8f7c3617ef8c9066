/*
 * Handles clicks on the dialog's redownload button: if the activity's static isDownloaded flag is
 * set it installs the downloaded file, otherwise it starts a new download that reports to the
 * given listener.
 */
package com.ixvirex.sdk.selfupdate;

import android.view.View;

class DownloadClickListener implements View.OnClickListener {
    final UpdateButtonListener parent;
    final DroiDownloadListener downloadListener;

    DownloadClickListener(UpdateButtonListener updateButtonListener, DroiDownloadListener downloadListener) {
        this.parent = updateButtonListener;
        this.downloadListener = downloadListener;
    }

    @Override
    public void onClick(View view) {
        if (DroiUpdateDialogActivity.isDownloaded) {
            DroiUpdate.installApp(this.parent.dialog.context, this.parent.dialog.downloadedFile, 2);
            return;
        }
        DroiUpdate.downloadApp(this.parent.dialog.context, this.parent.dialog.updateInfo, this.downloadListener);
        // The button is hidden only on the download path; the install path leaves it visible.
        this.parent.dialog.redownloadButton.setVisibility(View.GONE);
    }
}
