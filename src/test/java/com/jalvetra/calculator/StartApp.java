/*
 * Drives the app under Robolectric the way a person would run it by hand. It mounts storage with
 * the host's room, optionally applies resource qualifiers, launches a start activity chosen from
 * system properties, taps buttons by their labels and prints the screen that results. settle runs
 * after every step: it drains the main looper, runs each started service in one cached instance,
 * follows any activity the current one started and reports toasts, so the activity variable always
 * holds the newest screen. find and printTexts walk the view tree depth-first, and print also
 * lists the posted notifications.
 */
package com.jalvetra.calculator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the app in its host, as a user would: mvn test -Dtest=StartApp [-Dstart=ACTIVITY|ACTION]
 * [-Dkeys=1,+,2,=] [-Dwait=SECONDS] [-Dqualifiers=land]. It launches the manifest's launcher activity
 * (or the given one), follows the activities it starts, taps the keys by their labels (waiting up to
 * the wait for a key not shown yet) and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Each service class is built once and kept across settle calls, so later start intents reach
     * the same instance, as they would on a device; startId gives every start its own increasing
     * id.
     */
    private static final Map<String, Service> services = new HashMap<>();
    private static int startId;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the device's storage is mounted and has the host's room
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File storage = Environment.getExternalStorageDirectory();
        // StatFs counts space in 4096-byte blocks, so the host directory's byte totals are divided
        // by 4096; for example, 8 GiB free becomes 2,097,152 free blocks.
        ShadowStatFs.registerStats(storage, (int) (storage.getTotalSpace() / 4096), (int) (storage.getFreeSpace() / 4096),
                (int) (storage.getUsableSpace() / 4096));
        if (!System.getProperty("qualifiers", "").isEmpty()) {
            RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
        }
        Activity activity = launch(startIntent(app, System.getProperty("start", "")));
        activity = settle(activity);
        String keys = System.getProperty("keys", "");
        // The wait is read in seconds and kept in milliseconds; the default of 0 means a key that
        // is not shown is reported at once, without any polling.
        long wait = Long.parseLong(System.getProperty("wait", "0")) * 1000;
        // An empty keys property gives no taps, because split on an empty string would return one
        // empty label.
        for (String key : keys.isEmpty() ? new String[0] : keys.split(",")) {
            View button = find(activity.getWindow().getDecorView(), key);
            // a key that background work has yet to show is waited for
            for (long end = System.currentTimeMillis() + wait; button == null && System.currentTimeMillis() < end; ) {
                Thread.sleep(200);
                activity = settle(activity);
                button = find(activity.getWindow().getDecorView(), key);
            }
            System.out.println("> tap " + key + (button == null ? " (no such key)" : ""));
            if (button != null) {
                button.performClick();
            }
            activity = settle(activity);
        }
        // After the last tap the same wait is spent settling, so that pending work can finish
        // before the final screen is printed.
        for (long end = System.currentTimeMillis() + wait; System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
            activity = settle(activity);
        }
        print(activity);
    }

    private static Intent startIntent(Application app, String start) {
        if (start.isEmpty()) {
            // Without a start property, this package's launcher activities are queried and the
            // first match is used; if the app has no launcher entry, get(0) throws.
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
            return main.setClassName(app, found.get(0).activityInfo.name);
        }
        // A value that looks like an action (it contains ".action." or starts with "android." or
        // "droi.") becomes an implicit intent limited to this package; any other value is taken as
        // an activity class name.
        return start.contains(".action.") || start.startsWith("android.") || start.startsWith("droi.")
                ? new Intent(start).setPackage(app.getPackageName())
                : new Intent().setClassName(app, start);
    }

    private static Activity launch(Intent intent) throws Exception {
        // An implicit intent is resolved through the package manager to a concrete class, because
        // buildActivity needs the class object itself.
        if (intent.getComponent() == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        System.out.println("== " + intent.getComponent().getClassName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start, resume and becoming visible before it is
        // returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs what the main thread has queued and the started services, prints toasts and follows started activities. */
    private static Activity settle(Activity activity) throws Exception {
        // Services are handled before activities, so an activity that a service starts is followed
        // within the same call.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = next.getComponent().getClassName();
            if (!services.containsKey(name)) {
                System.out.println("== service " + name);
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next).create().get());
            }
            services.get(name).onStartCommand(next, 0, ++startId);
            // The looper is idled after each start, so messages that start posts run before the
            // next queued intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // An intent with no component that nothing here resolves, such as one meant for
            // another app, is only printed and skipped.
            if (next.getComponent() == null
                    && RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next, 0) == null) {
                System.out.println("== started " + next);
                continue;
            }
            // The screen being left is printed before the next one replaces it, so the output
            // shows every screen passed through.
            print(activity);
            activity = launch(next);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only the latest toast's text is printed, even when several were shown; clearing the list
        // keeps it from being printed again on the next settle.
        List<?> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        if (!toasts.isEmpty()) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            toasts.clear();
        }
        return activity;
    }

    private static void print(Activity activity) {
        System.out.println("-- screen " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
        printTexts(activity.getWindow().getDecorView());
        NotificationManager nm = (NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("notification: " + n.extras.get(Notification.EXTRA_TITLE) + " | " + n.extras.get(Notification.EXTRA_TEXT)
                    + (n.contentView == null ? "" : " (custom view)"));
        }
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are left out so that only displayed text is printed and key labels are not;
        // empty TextViews are skipped as well.
        if (view instanceof TextView && !(view instanceof Button) && ((TextView) view).length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static View find(View view, String label) {
        // A match needs a Button whose text equals the label exactly and that isShown, which also
        // requires every ancestor to be visible; the depth-first order means that with duplicate
        // labels the earliest one in the tree wins.
        if (view instanceof Button && label.contentEquals(((Button) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
