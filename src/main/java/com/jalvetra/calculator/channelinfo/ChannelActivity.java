/*
 * Shows two values from the app's "channel" asset as the summaries of two preferences on a
 * settings screen, with an up button that closes the screen. onCreate must add the preference XML
 * before initPreference looks the preferences up by key, and both lookups must happen before the
 * summaries are set. getProductData does the reading and can be called from anywhere with a
 * Context.
 */
package com.jalvetra.calculator.channelinfo;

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
	Preference channel_id, app_id;
	
	private String channelID,appID;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
    	getActionBar().setDisplayShowHomeEnabled(false);
		addPreferencesFromResource(R.xml.channel_info);
		
		initPreference();

		// Each call reopens and reparses the whole asset; the two keys come from the same file.
		channelID = getProductData(this, "cp");
		appID = getProductData(this, "td");
		

		channel_id.setSummary(channelID);
		app_id.setSummary(appID);
	}
	

	private void initPreference() {
		channel_id = findPreference("channel_id");
		app_id = findPreference("app_id");

	}
	public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }
	public boolean onOptionsItemSelected(MenuItem item) {
		
        switch (item.getItemId()) {
            // The up button only finishes this screen; the item is still passed on to the
            // superclass.
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

	/**
	 * Loads the asset named "channel" as Java properties and returns the trimmed value for
	 * rawName, or "" when the key is absent. An IOException is printed and falls through to the
	 * final "". The finally block closes the stream whether loading succeeded or not.
	 */
	public static String getProductData(Context context, String rawName)
	{
		DataInputStream dis = null;
		Properties prop = new Properties();
		try {
			AssetManager assManager = context.getResources().getAssets();
			dis = new DataInputStream(assManager.open("channel"));
			prop.load(dis);
			return prop.getProperty(rawName, "").trim();
		} catch (IOException e){
			e.printStackTrace();
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return "";
	}

}
