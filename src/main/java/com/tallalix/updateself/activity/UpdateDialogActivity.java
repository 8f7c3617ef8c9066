/*
 * Shows one of five update dialogs chosen by the type extra. When show is called again while the
 * activity is on top, it rebinds in place. bind sets the message, the OK label and whether cancel
 * shows. Only type 4 registers with the UpdateManager to follow download progress and close on
 * finish. Start, stop and rebind record through Util and UpdateMonitor whether a dialog is visible
 * and which type.
 */
package com.tallalix.updateself.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tallalix.updateself.UpdateSelfIntent;
import com.tallalix.updateself.download.DownloadInfo;
import com.tallalix.updateself.download.HttpManager;
import com.tallalix.updateself.helper.TextHelper;
import com.tallalix.updateself.helper.Util;
import com.tallalix.updateself.update.UpdateManager;
import com.tallalix.updateself.update.UpdateMonitor;
import com.tallalix.updateself.util.CPResourceUtil;
import com.tallalix.updateself.util.Utils;

/**
 * The update part's dialogs: 5 new version, 4 download progress, 3 no network, 2 not on Wi-Fi,
 * 6 connection error. Texts and views are looked up by name in the host package.
 */
public class UpdateDialogActivity extends Activity implements UpdateManager.DownloadListener, View.OnClickListener {

    private static final String TAG = "UpdateDialog";
    private static final String EXTRA_TYPE = "dialog_type";
    /**
     * Optional text that replaces the default message for types 2, 3, 4, 5 and 6.
     */
    private static final String EXTRA_MESSAGE = "dialog_message";

    private int mType;
    private TextView mMessage;
    private ProgressBar mProgress;
    private Button mOk;
    private Button mCancel;

    /**
     * Registered in onCreate and removed in onDestroy; an ACTION_CANCEL_DIALOG broadcast closes
     * the dialog.
     */
    private final BroadcastReceiver mCancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * @param message shown instead of the type's own text when not null
     */
    public static void show(Context context, int type, String message) {
        // setPackage keeps the action inside this app. SINGLE_TOP routes a repeat call to an
        // instance already on top through onNewIntent, and NEW_TASK allows a non-activity context.
        Intent intent = new Intent(UpdateSelfIntent.ACTION_ALERT_DIALOG);
        intent.setPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(CPResourceUtil.getLayoutId(this, "updateself_dialog"));
        mMessage = (TextView) findViewById(CPResourceUtil.getId(this, "updateself_message"));
        mProgress = (ProgressBar) findViewById(CPResourceUtil.getId(this, "updateself_progress"));
        mOk = (Button) findViewById(CPResourceUtil.getId(this, "updateself_ok"));
        mCancel = (Button) findViewById(CPResourceUtil.getId(this, "updateself_cancel"));
        mOk.setOnClickListener(this);
        mCancel.setOnClickListener(this);
        IntentFilter filter = new IntentFilter(UpdateSelfIntent.ACTION_CANCEL_DIALOG);
        registerReceiver(mCancelReceiver, filter);
        bind();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Set first so bind reads the new extras instead of those the activity was created with.
        setIntent(intent);
        bind();
        // Needed because a dialog already on top does not pass through onStart again, and the new
        // intent may carry a different type.
        markShowing(true);
    }

    private void bind() {
        // A missing type reads as 0, which falls to default and closes the dialog.
        mType = getIntent().getIntExtra(EXTRA_TYPE, 0);
        String message = getIntent().getStringExtra(EXTRA_MESSAGE);
        String ok = "updateself_ok";
        String cancel = null;
        mProgress.setVisibility(View.GONE);
        // Dropped on every bind so only a type 4 dialog listens to the download; that case
        // registers again.
        UpdateMonitor.getInstance(this).getUpdateManager().unregisterObserver(TAG);
        switch (mType) {
            case 5:
                HttpManager.NewUpdateInfo info = Util.getNewInfo(this);
                // Without stored new-version info there is nothing to offer, so the dialog closes.
                if (info == null) {
                    finish();
                    return;
                }
                if (!TextUtils.isEmpty(info.dTitle)) {
                    setTitle(info.dTitle);
                }
                String text = getString(CPResourceUtil.getStringId(this, "updateself_version_code"), info.verCode)
                        + " " + getString(CPResourceUtil.getStringId(this, "updateself_version_size"),
                        Utils.formatSize(info.totelsize)) + "\n" + TextHelper.formatChangelog(info.dContent);
                mMessage.setText(message != null ? message : text);
                ok = "updateself_update_right_now";
                cancel = "updateself_later";
                break;
            case 4:
                mProgress.setVisibility(View.VISIBLE);
                DownloadInfo downInfo = Util.getDownloadInfo(this);
                // Seeds the bar from the saved download size before live events arrive; with no
                // DownloadInfo the total is 0.
                onProgress(Util.getDownloadSize(this), downInfo == null ? 0 : (int) downInfo.totalSize);
                if (message != null) {
                    mMessage.setText(message);
                }
                UpdateMonitor.getInstance(this).getUpdateManager().registerObserver(TAG, this);
                ok = "updateself_download_background";
                break;
            case 2:
                setText(message, "updateself_download_continue_mobile");
                ok = "updateself_download_continue";
                cancel = "updateself_later";
                break;
            case 3:
                setText(message, "updateself_network_error");
                break;
            case 6:
                setText(message, "updateself_connect_error");
                break;
            default:
                finish();
                return;
        }
        // Types 3 and 6 keep the default OK label and no cancel button, so their single button
        // just closes the dialog.
        mOk.setText(CPResourceUtil.getStringId(this, ok));
        mCancel.setVisibility(cancel == null ? View.GONE : View.VISIBLE);
        if (cancel != null) {
            mCancel.setText(CPResourceUtil.getStringId(this, cancel));
        }
    }

    private void setText(String message, String name) {
        mMessage.setText(message != null ? message : getString(CPResourceUtil.getStringId(this, name)));
    }

    @Override
    protected void onStart() {
        super.onStart();
        markShowing(true);
    }

    @Override
    protected void onStop() {
        // Cleared before super.onStop, so the stored state reads hidden, with dialog id 0, as soon
        // as the dialog stops.
        markShowing(false);
        super.onStop();
    }

    private void markShowing(boolean showing) {
        Util.saveDialogVisible(this, showing);
        UpdateMonitor.getInstance(this).setShowDialogId(showing ? mType : 0);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mCancelReceiver);
        // Also removed here, since a type 4 dialog stays registered until a rebind or destroy.
        UpdateMonitor.getInstance(this).getUpdateManager().unregisterObserver(TAG);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // OK starts work only on type 5 (download) and type 2 (continue on mobile data). Every
        // other click only reaches finish below.
        if (v == mOk) {
            if (mType == 5) {
                UpdateManager.updateServiceStartDown(this);
            } else if (mType == 2) {
                UpdateManager.updateServiceIgnoreMobile(this);
            }
        }
        finish();
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onProgress(int current, int total) {
        // Max is set before progress so the new value is not clamped to the old max.
        mProgress.setMax(total);
        mProgress.setProgress(current);
        // A fraction from 0 to 1, e.g. 30 of 120 gives 0.25; a total of 0 gives 0 instead of
        // dividing by zero.
        mMessage.setText(TextHelper.formatProgress(total > 0 ? (float) current / total : 0));
    }

    @Override
    public void onFinished(int result) {
        // The dialog closes on any result; the code is not inspected.
        finish();
    }
}
