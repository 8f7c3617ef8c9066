/*
 * Click handler shared by the update dialog's buttons, where buttonId marks the confirm button.
 * For the update type the code logs as FORCE, a confirm click downloads or installs instead of
 * closing the dialog. Any other click stores a result code on the activity and finishes it.
 */
package com.ixvirex.sdk.selfupdate;

import android.view.View;

import com.ixvirex.sdk.internal.DroiLog;

class UpdateButtonListener implements View.OnClickListener {
    final DroiUpdateDialogActivity dialog;
    final int buttonId;
    final View actionView;
    final View progressView;

    UpdateButtonListener(DroiUpdateDialogActivity dialogActivity, int buttonId, View actionView, View progressView) {
        this.dialog = dialogActivity;
        this.buttonId = buttonId;
        this.actionView = actionView;
        this.progressView = progressView;
    }

    @Override
    public void onClick(View view) {
        DroiLog.i(DroiUpdateDialogActivity.TAG, "onClick");
        if (this.dialog.updateInfo.getUpdateType() == 2 && this.buttonId == view.getId()) {
            DroiLog.i(DroiUpdateDialogActivity.TAG, "FORCE");
            DroiDownloadListener downloadListener = new UpdateDownloadListener(this);
            // A retry from the redownload button reports to this same download listener.
            this.dialog.redownloadButton.setOnClickListener(new DownloadClickListener(this, downloadListener));
            if (this.dialog.downloadedFile == null) {
                // The progress view replaces the buttons while downloading.
                this.actionView.setVisibility(View.GONE);
                this.progressView.setVisibility(View.VISIBLE);
                DroiUpdate.downloadApp(this.dialog.context, this.dialog.updateInfo, downloadListener);
                return;
            }
            // An already downloaded file is installed directly, with no progress shown.
            DroiUpdate.installApp(this.dialog.context, this.dialog.downloadedFile, 2);
            return;
        }
        DroiLog.i(DroiUpdateDialogActivity.TAG, "NOT FORCE OK");
        if (this.buttonId == view.getId()) {
            this.dialog.result = 1;
        } else if (this.dialog.ignoreChecked) {
            this.dialog.result = 3;
        }
        this.dialog.finish();
    }
}
