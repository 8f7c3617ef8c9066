/*
 * Starts the update library when the application process is created, through the UpdateMonitor
 * builder: the application is registered, a default notification icon is set and the app is marked
 * as not a service, with complete() called last.
 */
package com.tallalix.updateself;

import android.app.Application;
import android.util.Log;

import com.tallalix.updateself.update.UpdateMonitor;
import com.jalvetra.calculator.R;

public class MyApplication  extends Application{


    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("updateSelf",  "init in MyApplication " + android.os.Process.myPid());
        UpdateMonitor.Builder.getInstance(this)
                    .registerApplication(this)
                    .setDefaultNotifyIcon(R.drawable.abc_action_bar_item_background_material)
                    .setApplicationIsServices(false)
                    .complete();
    }
}
