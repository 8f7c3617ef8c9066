/*
 * Exercises the update component inside the app's Application against a local UpdateServer, which
 * is reached through the HTTP proxy properties. It covers the query, the dialogs, the
 * notifications, downloads on each network type, battery gating and cleanup after the install.
 * setUp clears the component's static singletons and preferences so that each test starts like a
 * fresh process, and it makes AsyncTask work run inline. Tests drive the component with broadcasts
 * and service starts; pump hands every UpdateSelfService start to one controller until nothing is
 * queued, and then started, dialog and notification read what the code launched or posted.
 */
package com.tallalix.updateself;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalvetra.calculator.R;
import com.tallalix.updateself.activity.UpdateDialogActivity;
import com.tallalix.updateself.app.UpdateSelfService;
import com.tallalix.updateself.download.DownloadInfo;
import com.tallalix.updateself.helper.NotificationHelper;
import com.tallalix.updateself.helper.Util;
import com.tallalix.updateself.update.UpdateMonitor;
import com.tallalix.updateself.util.CPResourceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

import updateserver.UpdateServer;

/** U1–U4: the update part from MyApplication and its broadcasts, against the stub server. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UpdateSelfJobsTest {
    private static final int WIFI = ConnectivityManager.TYPE_WIFI;
    private static final int MOBILE = ConnectivityManager.TYPE_MOBILE;
    /**
     * NONE stands for having no active network; network turns it into a null NetworkInfo.
     */
    private static final int NONE = -1;

    private Application app;
    private UpdateServer server;
    private ServiceController<UpdateSelfService> service;
    /**
     * Numbers the starts of the shared service, so each startCommand gets a new id, as the system
     * would give.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // the part keeps singletons and prefs in statics: a new process starts without them
        for (String f : new String[] {"update.UpdateMonitor.sInstance", "update.UpdateManager.mSelf",
                "update.UpdateManager.lastClickTime", "helper.Util.mSharedPref", "helper.Util.mNewInfoSharedPref",
                "util.UiUtils.sToast", "download.RequestParameter.instance"}) {
            // Each entry is a class path under com.tallalix.updateself followed by a field name
            // after the last dot; long fields are reset to 0 and all other fields to null, because
            // a primitive field cannot be set to null.
            int dot = f.lastIndexOf('.');
            Field field = Class.forName("com.tallalix.updateself." + f.substring(0, dot)).getDeclaredField(f.substring(dot + 1));
            field.setAccessible(true);
            field.set(null, field.getType() == long.class ? (Object) 0L : null);
        }
        // AsyncTask bodies run on the calling thread, so queries and downloads finish inside pump.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With LazyApplication ON, the Application is created only on first access, which comes
        // after the clock has been advanced, so it starts with the uptime already past.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6)); // past the 5 minutes after boot
        app = RuntimeEnvironment.getApplication(); // MyApplication from the manifest
        // The sdcard path is registered with 100000 blocks in each count, which is more than
        // enough for the 200000-byte apk that serve writes.
        ShadowStatFs.registerStats(Util.getSdcardPath(), 100000, 100000, 100000);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        // Removing the proxy keeps later tests from sending requests to a stopped server's port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void u1_startUpSetsUpTheMonitor() {
        // Creating the Application alone must set up the monitor, send FIRST_ENTER as the first
        // broadcast, and schedule a daily repeating alarm with MONITOR_INTENT_ACTION.
        assertNotNull(UpdateMonitor.getInstance(app));
        assertEquals(R.drawable.abc_action_bar_item_background_material, Util.readDefaultIcon(app));
        assertFalse(Util.isAppIsServices(app));
        assertEquals(UpdateSelfIntent.ACTION_FIRST_ENTER, shadowOf(app).getBroadcastIntents().get(0).getAction());
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        Intent alarm = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(UpdateMonitor.MONITOR_INTENT_ACTION, alarm.getAction());
        assertEquals(AlarmManager.INTERVAL_DAY, shadowOf(alarms).peekNextScheduledAlarm().interval);

        // A resumed activity marks the app as entered and asks the service to resend download
        // progress; pausing the activity clears that mark.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(Util.getEnrtyInfo(app));
        assertEquals(UpdateSelfService.MSG_DOWNLOAD_RE_PROGRESS, shadowOf(app).getNextStartedService().getIntExtra("startFlag", 0));
        screen.pause();
        assertFalse(Util.getEnrtyInfo(app));

        network(WIFI);
        shadowOf(Looper.getMainLooper()).idle();
        // The start queued by the first entry is dropped, so the next start that is read must come
        // from the alarm.
        shadowOf(app).clearStartedServices(); // the first entry's query
        // a day after the last query the alarm starts the next one
        app.getSharedPreferences(Util.SP_UPDATE_SELF, 0).edit()
                .putLong("key_query_last_time", new Date().getTime() - Duration.ofHours(25).toMillis()).commit();
        // Firing the alarm delivers its saved intent; with the last query stored 25 hours back,
        // the result must be a service start carrying MSG_QUERY_UPDATE.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UpdateSelfService.MSG_QUERY_UPDATE, shadowOf(app).getNextStartedService().getIntExtra("startFlag", 0));
    }

    @Test
    public void u2_firstEntryFindsANewVersion() throws Exception {
        // The server offers version code 2 under policy 1, which is newer than the installed app
        // until u4 raises its version, so the first query finds an update.
        serve(2, 1);
        newVersionFound();
        UpdateDialogActivity dialog = dialog(started(), 5);
        // The size comes from the 200000-byte apk: 200000 / 1024 = 195.3125, shown as 195.31KB,
        // and each line of the server's text becomes a bullet.
        assertEquals("Version: 2 Size: 195.31KB\n• Faster keys\n• New theme", text(dialog, "updateself_message"));
        assertEquals("Update now", text(dialog, "updateself_ok"));
        Notification n = notification();
        assertEquals("Version: 2 Size: 195.31KB", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification carries a custom RemoteViews with the end-button layout, whose "button"
        // view u3 taps.
        assertEquals(CPResourceUtil.getLayoutId(app, "updateself_notification_endbutton"), n.contentView.getLayoutId());
    }

    @Test
    public void u2_manualQueryToastsNoNewVersionOrNetworkError() throws Exception {
        serve(1, 1);
        network(WIFI);
        // A manual query that finds no newer version says so in a toast.
        UpdateMonitor.doManualUpdate(app);
        pump();
        assertEquals("No new version", ShadowToast.getTextOfLatestToast());
        // a later scheduled query keeps to the auto-update setting again
        ShadowToast.reset();
        // With auto-update turned off, a scheduled query shows no toast.
        UpdateMonitor.setAutoUpdate(app, false);
        startFlag(UpdateSelfService.MSG_QUERY_UPDATE);
        assertEquals(0, ShadowToast.shownToastCount());
        UpdateMonitor.setAutoUpdate(app, true);

        network(NONE);
        Field click = Class.forName("com.tallalix.updateself.update.UpdateManager").getDeclaredField("lastClickTime");
        click.setAccessible(true);
        click.set(null, 0L); // a later tap, past the 3 s debounce
        UpdateMonitor.doManualUpdate(app);
        pump();
        assertEquals("No network connection, the update is paused", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void u3_updateNowOnWifiDownloadsChecksAndInstalls() throws Exception {
        serve(2, 1);
        newVersionFound();
        // Tapping "Update now" starts the download; since AsyncTask runs inline, after pump the
        // progress dialog of type 4 already shows 100%, and the install has been started.
        dialog(started(), 5).findViewById(CPResourceUtil.getId(app, "updateself_ok")).performClick();
        pump();
        List<Intent> started = started();
        assertEquals("100%", text(dialog(started, 4), "updateself_message"));
        assertInstallStarted(started);
    }

    @Test
    public void u3_onMobileDataTheDownloadWaitsForConsent() throws Exception {
        serve(2, 1);
        newVersionFound();
        UpdateDialogActivity offer = dialog(started(), 5);
        // Switching to mobile data before the tap sends the download down the consent path: the
        // offer dialog closes, the notification text changes, and dialog type 2 opens and becomes
        // the monitor's current dialog id.
        network(MOBILE);
        Notification n = notification();
        // The RemoteViews is inflated into a throwaway parent, so its button can be clicked the
        // way a tap in the notification shade would click it.
        n.contentView.apply(app, new FrameLayout(app)).findViewById(CPResourceUtil.getId(app, "button")).performClick();
        pump();
        assertTrue(offer.isFinishing()); // the receiver closed the open dialog
        assertEquals("Not on Wi-Fi: continue the download over mobile data?",
                notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        UpdateDialogActivity ask = dialog(started(), 2);
        assertEquals(2, UpdateMonitor.getInstance(app).getShowDialogId());
        ask.findViewById(CPResourceUtil.getId(app, "updateself_ok")).performClick();
        pump();
        assertInstallStarted(started());
    }

    @Test
    public void u3_connectivityChangeResumesAPausedDownload() throws Exception {
        serve(2, 1);
        newVersionFound();
        UpdateDialogActivity offer = dialog(started(), 5);
        DownloadInfo paused = Util.getDownloadInfo(app); // as a dropped connection leaves it
        File part = paused.getDownloadFile(app);
        part.getParentFile().mkdirs();
        // The partial file holds the first 120000 of the 200000 served bytes, so resuming must
        // fetch the remaining 80000 and the final md5 check can still pass.
        Files.write(part.toPath(), Arrays.copyOf(Files.readAllBytes(server.apk.toPath()), 120000));
        paused.downloadPaused();
        Util.saveDownloadInfo(app, paused);
        Util.saveDownloadSize(app, 120000);

        // connectivity broadcasts CONNECTIVITY_ACTION with the new NetworkInfo, as the system
        // does: on mobile data the paused download only asks for consent, and on Wi-Fi it resumes
        // and installs.
        connectivity(MOBILE);
        dialog(started(), 2);
        assertTrue(UpdateMonitor.getInstance(app).getNotificationHelper().isNotifyShowingMobile());
        connectivity(WIFI);
        assertTrue(offer.isFinishing());
        assertInstallStarted(started());
    }

    @Test
    public void downloadBranchesFollowTheNetwork() throws Exception {
        serve(2, 1);
        newVersionFound();
        started();
        // With no network, a download start shows dialog type 3 and the paused notification; on
        // mobile data it shows dialog type 2; on Wi-Fi with the server gone, dialog type 6 reports
        // the connect error and no apk is left behind.
        network(NONE);
        startFlag(UpdateSelfService.MSG_START_DOWNLOAD);
        dialog(started(), 3);
        assertEquals("No network connection, the update is paused",
                notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        network(MOBILE);
        startFlag(UpdateSelfService.MSG_START_DOWNLOAD);
        dialog(started(), 2);
        server.stop();
        // Clearing the field keeps tearDown from stopping the same server a second time.
        server = null;
        network(WIFI);
        startFlag(UpdateSelfService.MSG_START_DOWNLOAD);
        assertEquals("Could not connect to the update server", text(dialog(started(), 6), "updateself_message"));
        assertFalse(Util.getDownloadInfo(app).getApkFile(app).exists());
    }

    @Test
    public void u2_policy4DownloadsInTheBackgroundWhenTheBatteryAllows() throws Exception {
        // Under policy 4 with the battery at 15 of 100, the found version is not offered, not
        // notified and not downloaded.
        serve(2, 4);
        battery(15);
        newVersionFound();
        assertTrue(started().isEmpty());
        assertNull(notification());
        assertFalse(Util.getDownloadInfo(app).getApkFile(app).exists());

        battery(80);
        UpdateMonitor.doManualUpdate(app);
        pump();
        List<Intent> started = started();
        // Once the battery reads 80, the download happens in the background, and the only activity
        // started is the install.
        assertEquals(1, started.size()); // the install only: no dialog
        assertInstallStarted(started);
        assertNull(notification());
    }

    @Test
    public void u4_afterTheUpdateTheApkIsDeletedAndSuccessShown() throws Exception {
        serve(2, 1);
        newVersionFound();
        dialog(started(), 5).findViewById(CPResourceUtil.getId(app, "updateself_ok")).performClick();
        pump();
        File apk = Util.getDownloadInfo(app).getApkFile(app);
        started();
        firstEnter(); // not installed yet: the complete apk is offered again
        assertInstallStarted(started());

        // Raising the installed version code to the served 2 makes the next FIRST_ENTER treat the
        // update as installed: it posts a success notification, deletes the apk and clears the
        // saved download info.
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.versionCode = 2;
        installed.setLongVersionCode(2);
        firstEnter();
        assertEquals("Update installed", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertFalse(apk.exists());
        assertNull(Util.getDownloadInfo(app));
    }

    private void serve(int versionCode, int policy) throws Exception {
        File apk = File.createTempFile("calculator", ".apk");
        apk.deleteOnExit();
        byte[] bytes = new byte[200000];
        // The fixed seed makes the apk bytes, and so its md5, the same on every run.
        new Random(7).nextBytes(bytes);
        Files.write(apk.toPath(), bytes);
        server = new UpdateServer(apk, versionCode, "2.0", policy, 1, "Faster keys\nNew theme");
        System.setProperty("http.proxyHost", "127.0.0.1");
        // start(0) returns the port it bound; with the proxy properties set, HTTP requests for any
        // host go to this stub server.
        System.setProperty("http.proxyPort", String.valueOf(server.start(0)));
    }

    /** The user is in the app on Wi-Fi; MyApplication's FIRST_ENTER starts the first query. */
    private void newVersionFound() {
        network(WIFI);
        Robolectric.buildActivity(Activity.class).setup();
        pump();
    }

    private void firstEnter() {
        // setPackage limits the broadcast to this app's own receivers.
        app.sendBroadcast(new Intent(UpdateSelfIntent.ACTION_FIRST_ENTER).setPackage(app.getPackageName()));
        pump();
    }

    private void startFlag(int flag) {
        app.startService(new Intent(app, UpdateSelfService.class).putExtra(UpdateSelfService.START_FLAG, flag));
        pump();
    }

    private void connectivity(int type) {
        network(type);
        NetworkInfo info = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo", info)
                .setPackage(app.getPackageName()));
        pump();
    }

    private void battery(int percent) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    private void network(int type) {
        // A null active network stands for no connection; otherwise the network is reported as
        // connected and available, of the given type with subtype 0.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type == NONE ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper and hands each start of UpdateSelfService to one service, as the system does. */
    private void pump() {
        // Each pass idles the looper and then takes the next queued start, so starts queued while
        // the service runs are caught on a later pass; the loop ends only when the looper is idle
        // and no start is waiting.
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            // Any started service other than UpdateSelfService fails the test.
            assertEquals(UpdateSelfService.class.getName(), intent.getComponent().getClassName());
            if (service == null) {
                // The service is created on the first start and reused afterwards, so any state it
                // keeps carries across starts within a test.
                service = Robolectric.buildService(UpdateSelfService.class).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private List<Intent> started() {
        List<Intent> list = new ArrayList<>();
        // Reading consumes the queue: each call returns only the activities started since the
        // previous call, which is why tests call it to discard earlier ones.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            list.add(i);
        }
        return list;
    }

    private UpdateDialogActivity dialog(List<Intent> started, int type) {
        for (Intent i : started) {
            // The first intent with ACTION_ALERT_DIALOG and the requested dialog_type is built
            // into a set-up dialog; if there is none, the AssertionError lists everything that was
            // started.
            if (UpdateSelfIntent.ACTION_ALERT_DIALOG.equals(i.getAction()) && i.getIntExtra("dialog_type", 0) == type) {
                return Robolectric.buildActivity(UpdateDialogActivity.class, i).setup().get();
            }
        }
        throw new AssertionError("no dialog of type " + type + " in " + started);
    }

    private void assertInstallStarted(List<Intent> started) {
        File apk = Util.getDownloadInfo(app).getApkFile(app);
        // An install counts only when the finished apk matches the server's md5 and an ACTION_VIEW
        // on that file's Uri was started.
        assertEquals(server.md5, Util.getFileMd5(apk.getPath()));
        for (Intent i : started) {
            if (Intent.ACTION_VIEW.equals(i.getAction()) && Uri.fromFile(apk).equals(i.getData())) {
                return;
            }
        }
        throw new AssertionError("no install of " + apk + " in " + started);
    }

    private Notification notification() {
        // Returns null when nothing is posted under NOTIFY_ID, which the policy 4 test relies on.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(NotificationHelper.NOTIFY_ID);
    }

    private static String text(Activity activity, String id) {
        // Views are found by resource name through CPResourceUtil, not through generated ids.
        return ((TextView) activity.findViewById(CPResourceUtil.getId(activity, id))).getText().toString();
    }
}
