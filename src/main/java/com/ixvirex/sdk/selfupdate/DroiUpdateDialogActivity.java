/*
 * Builds the dialog from the offer JSON in EXTRA_INFO and hides the ignore checkbox for a forced
 * offer (type 2). It resets the shared isDownloaded flag for each new dialog. result starts at 0
 * and is reported from finish, where 1 downloads and 3 stores the ignored version.
 */
package com.ixvirex.sdk.selfupdate;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.json.JSONException;

import java.io.File;

/**
 * The update dialog: version, size and content of the offer; OK and cancel go through
 * UpdateButtonListener, and its result reaches DroiUpdateImpl when the dialog finishes.
 */
public class DroiUpdateDialogActivity extends Activity {
    /**
     * Key of the raw offer JSON; DroiUpdateImpl.notifyUpdateResult puts it and onCreate parses it
     * again.
     */
    static final String EXTRA_INFO = "droi_update_info";
    /**
     * Shared by all instances: set by UpdateDownloadListener when a forced download finishes,
     * cleared whenever a dialog is created.
     */
    static boolean isDownloaded;
    static String TAG = "DroiUpdateDialogActivity";

    Context context;
    File downloadedFile;
    DroiUpdateResponse updateInfo;
    Button redownloadButton;
    /**
     * Answer handed to onDialogResult; left at 0, nothing happens after the dialog closes.
     */
    int result;
    boolean ignoreChecked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        isDownloaded = false;
        try {
            // An offer that fails to parse becomes an IllegalArgumentException, so the dialog
            // never shows without a parsed offer.
            updateInfo = new DroiUpdateResponse(getIntent().getStringExtra(EXTRA_INFO));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        setContentView(R.layout.droi_update_dialog);
        boolean forced = updateInfo.getUpdateType() == 2;
        ((TextView) findViewById(R.id.droi_update_title)).setText(
                DroiUpdateImpl.text(this, forced ? "droi_force_update" : "droi_update_title"));
        ((TextView) findViewById(R.id.droi_update_hint)).setText(
                DroiUpdateImpl.text(this, "droi_new_version", updateInfo.versionName) + "\n"
                + DroiUpdateImpl.text(this, "droi_new_size", Formatter.formatFileSize(this, updateInfo.size)));
        ((TextView) findViewById(R.id.droi_update_content)).setText(updateInfo.content);
        CheckBox check = (CheckBox) findViewById(R.id.droi_update_id_check);
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                ignoreChecked = checked;
            }
        });
        // A forced update cannot be ignored.
        check.setVisibility(forced ? View.GONE : View.VISIBLE);
        redownloadButton = (Button) findViewById(R.id.droi_update_install);
        UpdateButtonListener listener = new UpdateButtonListener(this, R.id.droi_update_id_ok,
                findViewById(R.id.droi_update_dialog), findViewById(R.id.droi_update_progress_dialog));
        findViewById(R.id.droi_update_id_ok).setOnClickListener(listener);
        findViewById(R.id.droi_update_id_cancel).setOnClickListener(listener);
    }

    @Override
    public void finish() {
        super.finish();
        // Reported after super.finish, so each call to finish, cancel included, delivers the
        // current result. The application context is passed because this activity is ending.
        DroiUpdateImpl.onDialogResult(getApplicationContext(), result, updateInfo);
    }
}
