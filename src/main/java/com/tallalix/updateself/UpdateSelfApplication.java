/*
 * Wraps a host Application and uses its activity lifecycle callbacks to keep two records keyed by
 * activity simple class name: weak references to created activities, and the names of resumed
 * activities. On each resume the update monitor is told the app was entered and the update service
 * is asked to show progress. When the last resumed activity pauses, the monitor is told the app
 * was left. Tracking is registered only from the constructor, and only with a non-null host on API
 * 14 or higher.
 */
package com.tallalix.updateself;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import com.tallalix.updateself.helper.Logcat;
import com.tallalix.updateself.update.UpdateManager;
import com.tallalix.updateself.update.UpdateMonitor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Tracks the activity lifecycle of the host application.
 */
public class UpdateSelfApplication extends Application {
    private final static String TAG = " UpdateSelfApplication";


    private Application mHostApplication ;
    /**
     * Keyed by simple class name, so a second live instance of the same class replaces the first
     * one's entry.
     */
    private HashMap<String ,WeakReference<Activity>> mActivities = new HashMap<>();
    /**
     * Holds no duplicates, because onActivityResumed adds a name only if it is absent.
     */
    private List<String> mShowActivityList = new ArrayList<String>();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public UpdateSelfApplication(Application applcation) {
        mHostApplication = applcation;
        initMonitorForActivity();
    }


    /**
     * Finishes each activity still recorded in the map; onActivityDestroyed removes entries by
     * name.
     */
    public void finishApp(){
        for (WeakReference<Activity> activity : mActivities.values()){
            activity.get().finish();
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void initMonitorForActivity(){
        if (mHostApplication == null){
            return;
        }
        // registerActivityLifecycleCallbacks exists only from API 14, so older systems get no
        // tracking.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            return;
        }
        mHostApplication.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

                // The lock is the class object, which every instance shares, and it guards the
                // edits to both records.
                synchronized (UpdateSelfApplication.class){

                    if (!mShowActivityList.contains(activity.getClass().getSimpleName())){
                        mShowActivityList.add(activity.getClass().getSimpleName());
                    }
                }
                // The add above leaves this activity's name in the list, so enterApplication and
                // the progress request run again on every resume.
                if (mShowActivityList.size()>0){
                    UpdateMonitor.enterApplication(mHostApplication.getApplicationContext());
                    UpdateManager.updateServiceShowProgress(mHostApplication.getApplicationContext());
                }

            }

            @Override
            public void onActivityPaused(Activity activity) {

                synchronized (UpdateSelfApplication.class){

                    // Removal is by name, so if two resumed activities share a class, the first
                    // pause drops their shared entry.
                    mShowActivityList.remove(activity.getClass().getSimpleName());
                }
                // When the app switches screens, the old activity pauses before the new one
                // resumes, so leaveApplication can fire just before enterApplication.
                if (mShowActivityList.size()==0){
                    UpdateMonitor.leaveApplication(mHostApplication.getApplicationContext());
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                synchronized (UpdateSelfApplication.class){
                    mActivities.remove(activity.getClass().getSimpleName());
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Logcat.d(TAG, "Activity onActivityResumed " + activity.getClass().getSimpleName());
                synchronized (UpdateSelfApplication.class){
                    // A weak reference lets the activity be garbage-collected while it is still in
                    // the map.
                    mActivities.put(activity.getClass().getSimpleName(), new WeakReference<Activity>(activity));
                }
            }
        });
    }
}
