/*
 * Shows two values read from the bundled "channel" properties asset as summaries on a preference
 * screen. onCreate loads the preference XML, looks up the two preferences, then reads keys "cp"
 * and "td" through getProductData and puts them into those summaries. The Home (up) button closes
 * the screen.
 */
package com.jalvetra.calculator.java.com.jalvetra.calculator.channelinfo;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.jalvetra.calculator.R;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Properties;

public class ChannelActivity extends PreferenceActivity{
	
	Preference channel_id;
	Preference app_id;
	
	private String channelID;
	private String appID;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(false);
		
		addPreferencesFromResource(R.xml.channel_info);
		initPreference();
		
		// initPreference must run before the setSummary calls below, because channel_id and app_id
		// stay null until findPreference fills them.
		channelID = getProductData(this, "cp");
		appID = getProductData(this, "td");
		
		channel_id.setSummary(channelID);
		app_id.setSummary(appID);
		
		
	}
	
	private void initPreference(){
		channel_id = findPreference("channel_id");
		app_id = findPreference("app_id");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
		   case android.R.id.home:
			   // After finish(), control still falls through to the superclass handler, so Home is
			   // passed on as well as closing the activity.
			   finish();	
		   		break;			 
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Opens the "channel" asset for each call and parses it as a Properties file. A missing key
	 * gives "" and the value is trimmed. An IOException is printed and also gives "". The finally
	 * block closes the stream on both paths.
	 */
	public static String getProductData(Context c, String key) {

		Properties prop = new Properties();
		DataInputStream in = null;
		AssetManager localAssetManager = c.getResources().getAssets();
		try {
			in = new DataInputStream(localAssetManager.open("channel"));
			prop.load(in);
			return prop.getProperty(key, "").trim();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return "";
	}
}
