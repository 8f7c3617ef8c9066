/*
 * Test screen that shows device details and drives the self-update component. onCreate binds nine
 * buttons, eight labels and eight hidden edit fields, and routes all button clicks to onClick.
 * Each info button writes its label from the matching edit field when that field has text, and
 * otherwise from a system property, display metrics or build value. onResume takes the
 * UpdateManager from UpdateMonitor and registers this activity as a download observer under TAG,
 * and onDestroy unregisters it. While registered, onProgress updates the download label. The
 * remaining buttons open TestActivity2, start a manual update, or delete the previously downloaded
 * file.
 */
package com.tallalix.updateself.test;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tallalix.updateself.custom.Custom;
import com.tallalix.updateself.download.DownloadInfo;
import com.tallalix.updateself.helper.Logcat;
import com.tallalix.updateself.helper.TextHelper;
import com.tallalix.updateself.helper.Util;
import com.tallalix.updateself.update.UpdateManager;
import com.tallalix.updateself.update.UpdateMonitor;
import com.jalvetra.calculator.R;

import java.io.File;

public class TestActivity extends Activity implements View.OnClickListener,UpdateManager.DownloadListener {

	/**
	 * Serves as the log tag and also as the key passed to registerObserver and unregisterObserver,
	 * so both calls must use the same value.
	 */
	private static final String TAG = "TestActivity";
	
	private TextView textCpu;
	private TextView textResolution;
	private TextView textOsVersion;
	private TextView textAndroidVersion;
	private TextView textProject;
	private TextView textCustomer;
	private TextView textBrand;
	private TextView textDownload;
	private Button mCpu;
	private Button mResolution;
	private Button mOsVersion;
	private Button mProject;
	private Button mCustomer;
	private Button mBrand;
	private Button mUpdate;
	private Button mDelete;
	private Button mAndroidVersion;
	private EditText editCpu;
	private EditText editW;
	private EditText editH;
	private EditText editOsVersion;
	private EditText editProject;
	private EditText editCustomer;
	private EditText editBrand;
	private EditText editAndroid;
	private UpdateMonitor mUpdateMonitor;
	/**
	 * Assigned in onResume and used again in onDestroy to unregister this listener.
	 */
	private UpdateManager mDownManager;
	/**
	 * Captured once in onCreate. The resolution button shows its pixel size when the width or
	 * height field is empty.
	 */
	private DisplayMetrics outMetrics;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.mipmap.calculator_bg_adv);
        mCpu = (Button) this.findViewById(R.string.abc_action_bar_home_description_format);
        mResolution = (Button) this.findViewById(R.string.abc_action_menu_overflow_description);
        mAndroidVersion = (Button) this.findViewById(R.string.abc_capital_off);
        mOsVersion = (Button) this.findViewById(R.string.abc_activity_chooser_view_see_all);
        mProject = (Button) this.findViewById(R.string.abc_search_hint);
        mCustomer = (Button) this.findViewById(R.string.abc_searchview_description_query);
        mBrand = (Button) this.findViewById(R.string.abc_searchview_description_submit);
        mUpdate = (Button) this.findViewById(R.string.abc_searchview_description_voice);
        mDelete = (Button) this.findViewById(R.string.abc_shareactionprovider_share_with);
        textCpu = (TextView) this.findViewById(R.string.abc_shareactionprovider_share_with_application);
        textResolution = (TextView) this.findViewById(R.string.abc_toolbar_collapse_description);
        textOsVersion = (TextView) this.findViewById(R.string.status_bar_notification_info_overflow);
        textAndroidVersion = (TextView) this.findViewById(R.string.access_request_external);
        textProject = (TextView) this.findViewById(R.string.access_request_no);
        textCustomer = (TextView) this.findViewById(R.string.access_request_phone);
        textBrand = (TextView) this.findViewById(R.string.access_request_yes);
        textDownload = (TextView) this.findViewById(R.string.activity_not_found);
        editCpu = (EditText) this.findViewById(R.string.abc_action_bar_home_description);
        editBrand = (EditText) this.findViewById(R.string.abc_searchview_description_search);
        editProject = (EditText) this.findViewById(R.string.abc_capital_on);
        editCustomer = (EditText) this.findViewById(R.string.abc_searchview_description_clear);
        editAndroid = (EditText) this.findViewById(R.string.abc_activitychooserview_choose_application);
        editOsVersion = (EditText) this.findViewById(R.string.abc_action_mode_done);
        editW = (EditText) this.findViewById(R.string.abc_action_bar_home_subtitle_description_format);
        editH = (EditText) this.findViewById(R.string.abc_action_bar_up_description);
        // These fields are hidden, so the user cannot type in them. Unless text is set another
        // way, onClick falls back to device values.
        editCpu.setVisibility(View.GONE);
        editBrand.setVisibility(View.GONE);
        editProject.setVisibility(View.GONE);
        editCustomer.setVisibility(View.GONE);
        editAndroid.setVisibility(View.GONE);
        editOsVersion.setVisibility(View.GONE);
        editW.setVisibility(View.GONE);
        editH.setVisibility(View.GONE);

        // All nine buttons share this one listener, and onClick tells them apart by view id.
        mCpu.setOnClickListener(this);
        mResolution.setOnClickListener(this);
        mAndroidVersion.setOnClickListener(this);
        mOsVersion.setOnClickListener(this);
        mProject.setOnClickListener(this);
        mCustomer.setOnClickListener(this);
        mBrand.setOnClickListener(this);
        mUpdate.setOnClickListener(this);
        mDelete.setOnClickListener(this);
        outMetrics = getResources().getDisplayMetrics();
        // Obtained with the application context rather than the activity.
        mUpdateMonitor = UpdateMonitor.getInstance(getApplicationContext());
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		Logcat.i(TAG);
		// Fetched and registered again on every resume, while the matching unregister happens only
		// in onDestroy.
		mDownManager = UpdateMonitor.getInstance(this).getUpdateManager();
        Logcat.i(TAG,"registerObserver from UpdateSelfService pid = "+android.os.Process.myPid());
        mDownManager.registerObserver(TAG, this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logcat.i(TAG);
	}

	@Override
	protected void onDestroy() {
		Logcat.i(TAG);
		super.onDestroy();
		// Depends on onResume having run first; otherwise mDownManager is still null here.
		mDownManager.unregisterObserver(TAG);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Besides filling the CPU label, this button starts TestActivity2 before the label is
		// written.
		case R.string.abc_action_bar_home_description_format:
			Intent intent = new Intent(this,TestActivity2.class);
			startActivity(intent);
			// With no typed text, the label shows the ro.board.platform property, using an empty
			// default.
			if (TextUtils.isEmpty(editCpu.getEditableText().toString())) {
				textCpu.setText(getResources().getString(R.string.updateself_test_cpu) + ":"
						+ Util.getSystemProperty(this,
								"ro.board.platform", ""));
			}else {
				textCpu.setText(getResources().getString(R.string.updateself_test_cpu) + ":"
						+ editCpu.getEditableText().toString());
			}
			break;
		case R.string.abc_action_menu_overflow_description:
			// If either field is empty, both values come from the display metrics. For example, a
			// 1080 by 1920 screen yields the text label:1080,1920.
			if (TextUtils.isEmpty(editW.getEditableText().toString()) || TextUtils.isEmpty(editH.getEditableText().toString())) {
				textResolution.setText(getResources().getString(R.string.updateself_test_resolution) + ":"
						+ outMetrics.widthPixels + "," + outMetrics.heightPixels);
			}else{
				textResolution.setText(getResources().getString(R.string.updateself_test_resolution) + ":"
						+ editW.getEditableText().toString() + "," + editH.getEditableText().toString());
			}
			break;
		case R.string.abc_activity_chooser_view_see_all:
			if (TextUtils.isEmpty(editOsVersion.getEditableText().toString())) {
				// The label property passes through Util.exUpperChangeLower and is joined to the
				// version property with no separator.
				textOsVersion.setText(getResources().getString(R.string.updateself_test_os_version) + ":"
						+ Util.exUpperChangeLower(Util.getSystemProperty(this, "ro.build.freemeos_label", ""))
						+ Util.getSystemProperty(this, "ro.build.version.freemeos", ""));
			}else{
				textOsVersion.setText(getResources().getString(R.string.updateself_test_os_version) + ":"
						+ editOsVersion.getEditableText().toString());
			}
			break;
		case R.string.abc_capital_off:
			if (TextUtils.isEmpty(editAndroid.getEditableText().toString())) {
				textAndroidVersion.setText(getResources().getString(R.string.updateself_test_android_version) + ":"
						+ Build.VERSION.SDK_INT);
			}else{
				// Integer.valueOf throws NumberFormatException for non-numeric text and drops
				// leading zeros, so 07 displays as 7.
				textAndroidVersion.setText(getResources().getString(R.string.updateself_test_android_version) + ":"
						+ Integer.valueOf(editAndroid.getEditableText().toString()));
			}
			break;
		case R.string.abc_search_hint:
			if (TextUtils.isEmpty(editProject.getEditableText().toString())) {
				textProject.setText(getResources().getString(R.string.updateself_test_project) + ":"
						+ Util.getSystemProperty(this, "ro.build.tyd.custom.hw_version",""));
			}else{
				textProject.setText(getResources().getString(R.string.updateself_test_project) + ":"
						+ editProject.getEditableText().toString());
			}
			break;
		case R.string.abc_searchview_description_query:
			if (TextUtils.isEmpty(editCustomer.getEditableText().toString())) {
				textCustomer.setText(getResources().getString(R.string.updateself_test_customer) + ":"
						+ Util.getSystemProperty(this, "ro.build.freemeos_customer_no",""));
			}else{
				textCustomer.setText(getResources().getString(R.string.updateself_test_customer) + ":"
						+ editCustomer.getEditableText().toString());
			}
			break;
		case R.string.abc_searchview_description_submit:
			if (TextUtils.isEmpty(editBrand.getEditableText().toString())) {
				textBrand.setText(getResources().getString(R.string.updateself_test_brand) + ":"
						+ Util.getSystemProperty(this, "ro.product.brand",""));
			}else{
				textBrand.setText(getResources().getString(R.string.updateself_test_brand) + ":"
						+ editBrand.getEditableText().toString());
			}
			// After the brand is shown, logs the channel value read through Custom.getProductData.
			Logcat.i("updateSelf" ,"getProductData" + Custom.getProductData(getApplicationContext(), "channel"));
			break;
		case R.string.abc_searchview_description_voice:
            Logcat.i("updateSelf" , "update.....");
            // Starts a manual update through UpdateMonitor. TestActivity2 calls
            // UpdateManager.updateServiceQueryNew instead.
            UpdateMonitor.doManualUpdate(this);
			break;
		case R.string.abc_shareactionprovider_share_with:
            // Does nothing when no download info is stored. Otherwise it deletes the APK file if
            // present and clears the stored size, even when the file was already gone.
            DownloadInfo preDownInfo = Util.getDownloadInfo(this);
            if (preDownInfo != null) {
                File preApkFile = preDownInfo.getApkFile(this);
                if (preApkFile.exists()) {
                    preApkFile.delete();
                }
                Util.clearDownloadSize(this);
            }
			break;
		default:
			break;
		}
	}

	@Override
	public void onConnected() {
		
	}

	@Override
	public void onProgress(int progress, int max) {
		// Float division yields a fraction, so 50 of 200 gives 0.25 for formatProgress. A max of 0
		// gives NaN or Infinity rather than throwing.
		float percent = ((float)progress)/max;
		textDownload.setText(getString(R.string.updateself_test_progress, TextHelper.formatProgress(percent)));
	}

	@Override
	public void onFinished(int resultCode) {
		
	}
}
