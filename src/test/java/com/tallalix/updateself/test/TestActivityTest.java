/*
 * Checks, under Robolectric, the activity that the manifest maps to the action
 * com.tallalix.updateself.action.MAIN. Its keys must fill their text lines with device facts, one
 * key must start TestActivity2, and the voice keys on both screens must start UpdateSelfService
 * with flags 1001 and 1005. A download from a local UpdateServer must report 100% on the screen,
 * and the delete key must remove the file. setUp clears the static state first, and tap() does
 * every click-and-read step.
 */
package com.tallalix.updateself.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvetra.calculator.R;
import com.tallalix.updateself.app.UpdateSelfService;
import com.tallalix.updateself.download.DownloadInfo;
import com.tallalix.updateself.helper.Util;
import com.tallalix.updateself.update.UpdateMonitor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import updateserver.UpdateServer;

/** U5: the test screen opened by its manifest action. */
@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    private Activity screen;

    @Before
    public void setUp() throws Exception {
        // the part keeps singletons, prefs and the tap time in statics: a new process starts without them
        for (String f : new String[] {"update.UpdateMonitor.sInstance", "update.UpdateManager.mSelf",
                "update.UpdateManager.lastClickTime", "helper.Util.mSharedPref", "helper.Util.mNewInfoSharedPref"}) {
            // Each entry is a class path and a field name split at the last dot, so
            // "update.UpdateMonitor.sInstance" becomes class
            // com.tallalix.updateself.update.UpdateMonitor and field sInstance.
            int dot = f.lastIndexOf('.');
            Field field = Class.forName("com.tallalix.updateself." + f.substring(0, dot)).getDeclaredField(f.substring(dot + 1));
            field.setAccessible(true);
            // A long field gets 0L because Field.set cannot put null into a primitive field. Every
            // other field is reset to null.
            field.set(null, field.getType() == long.class ? (Object) 0L : null);
        }
    }

    @Test
    public void keysFillLinesUpdateDeleteOpenScreen2AndShowProgress() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits resolution to the app under test, so the activity class comes from its
        // own manifest and is loaded by name below.
        Intent intent = new Intent("com.tallalix.updateself.action.MAIN").setPackage(app.getPackageName());
        ResolveInfo found = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(app, found.activityInfo.name);
        ActivityController<? extends Activity> first = Robolectric.buildActivity(
                Class.forName(found.activityInfo.name).asSubclass(Activity.class), intent).setup();
        screen = first.get();

        DisplayMetrics dm = screen.getResources().getDisplayMetrics();
        assertEquals("Resolution:" + dm.widthPixels + "," + dm.heightPixels,
                tap(R.string.abc_action_menu_overflow_description, R.string.abc_toolbar_collapse_description));
        assertEquals("Android version:" + Build.VERSION.SDK_INT, tap(R.string.abc_capital_off, R.string.access_request_external));
        ((EditText) screen.findViewById(R.string.abc_searchview_description_search)).setText("Acme");
        assertEquals("Brand:Acme", tap(R.string.abc_searchview_description_submit, R.string.access_request_yes));
        assertTrue(tap(R.string.abc_activity_chooser_view_see_all, R.string.status_bar_notification_info_overflow).startsWith("OS version:"));
        assertTrue(tap(R.string.abc_search_hint, R.string.access_request_no).startsWith("Project:"));
        assertTrue(tap(R.string.abc_searchview_description_query, R.string.access_request_phone).startsWith("Customer:"));
        assertTrue(tap(R.string.abc_action_bar_home_description_format,
                R.string.abc_shareactionprovider_share_with_application).startsWith("CPU:"));
        // The earliest activity start recorded since setup must be TestActivity2.
        Intent second = shadowOf(app).getNextStartedActivity();
        assertEquals(TestActivity2.class.getName(), second.getComponent().getClassName());

        Activity two = Robolectric.buildActivity(TestActivity2.class, second).setup().get();
        // Draining the started-service queue here leaves the poll after the click with only the
        // service that the click started.
        while (shadowOf(app).getNextStartedService() != null) { } // MyApplication's on-resume starts
        two.findViewById(R.string.abc_searchview_description_voice).performClick();
        assertEquals(1001, shadowOf(app).getNextStartedService().getIntExtra("startFlag", 0));
        // Pausing and resuming the first controller brings its screen back to the foreground, and
        // the drain that follows drops the services started on resume.
        first.pause().resume(); // back on the first screen
        while (shadowOf(app).getNextStartedService() != null) { }
        screen.findViewById(R.string.abc_searchview_description_voice).performClick();
        Intent query = shadowOf(app).getNextStartedService();
        assertEquals(UpdateSelfService.class.getName(), query.getComponent().getClassName());
        assertEquals(1005, query.getIntExtra("startFlag", 0));

        // a download from the stub server reports its progress in the download line
        File file = File.createTempFile("calc", ".apk");
        // The 30000 zero bytes give the server a file whose md5 is then placed in DownloadInfo, so
        // the downloaded bytes and the stored checksum come from the same file.
        Files.write(file.toPath(), new byte[30000]);
        UpdateServer server = new UpdateServer(file, 2, "2.0", 1, 1, "");
        System.setProperty("http.proxyHost", "127.0.0.1");
        // start(0) binds any free port. With the proxy properties set, a plain-http request to
        // update-market.example:2520 reaches the local server, which serves paths under
        // /download/.
        System.setProperty("http.proxyPort", String.valueOf(server.start(0)));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // This makes StatFs on the external storage directory report 1000 blocks, all of them free
        // and available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        DownloadInfo info = new DownloadInfo(server.md5, "http://update-market.example:2520/download/" + file.getName(),
                1, 2, file.length());
        Util.saveDownloadInfo(app, info);
        try {
            UpdateMonitor.getInstance(app).getUpdateManager().downloadUpdate();
            // Waits on an empty task submitted after the download, so the test goes on only once
            // the executor reaches that task. The asserts below depend on the download having
            // finished by then.
            UpdateMonitor.getQueryRequestExecutor().submit(() -> null).get();
        } finally {
            server.stop();
            // Clearing the proxy keeps later requests in this JVM from going to the stopped
            // server.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        // Runs whatever was posted to the main thread, including the progress text, before the
        // line is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Downloaded 100%", ((TextView) screen.findViewById(R.string.activity_not_found)).getText().toString());

        assertTrue(info.downloadComplete(app));
        // The delete key must remove the downloaded apk and set the saved download size back to 0.
        screen.findViewById(R.string.abc_shareactionprovider_share_with).performClick();
        assertFalse(info.getApkFile(app).exists());
        assertEquals(0, Util.getDownloadSize(app));
    }

    /**
     * Clicks the view key, then returns the text of the view line. Both ids are looked up on the
     * first screen.
     */
    private String tap(int key, int line) {
        screen.findViewById(key).performClick();
        return ((TextView) screen.findViewById(line)).getText().toString();
    }
}
