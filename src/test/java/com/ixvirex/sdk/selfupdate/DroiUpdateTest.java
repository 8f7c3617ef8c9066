/*
 * Robolectric tests of the self-update flow against a local UpdateServer, which serves one apk
 * with a chosen versionCode and update type. Each test routes HTTP through that server by making
 * it the JVM's HTTP proxy. It then drives the check through UpdateCheckTask or DroiUpdate.update
 * and waits for the dialog or install intent while idling the main looper. Finally it compares the
 * downloaded file with the served bytes. tearDown stops the server, clears the proxy properties
 * and restores UpdateConfig.showDialog, so no test leaks state into the next.
 */
package com.ixvirex.sdk.selfupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import com.jalvetra.calculator.AdvancedCalulator;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import updateserver.UpdateServer;

/** Self-update part B (D1-D3) against the stub server; the app itself is versionCode 1. */
@RunWith(RobolectricTestRunner.class)
public class DroiUpdateTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    UpdateServer server;
    File apk;
    /**
     * Filled in setUp from a Random seeded with 5, so every test serves the same bytes and
     * assertInstalls can compare them exactly.
     */
    byte[] apkBytes = new byte[200_000];

    /**
     * Matches explicit intents for the update dialog activity.
     */
    static final Predicate<Intent> DIALOG = i -> i.getComponent() != null
            && i.getComponent().getClassName().equals(DroiUpdateDialogActivity.class.getName());
    /**
     * Matches the system install request: ACTION_VIEW with the apk MIME type.
     */
    static final Predicate<Intent> INSTALL = i -> Intent.ACTION_VIEW.equals(i.getAction())
            && "application/vnd.android.package-archive".equals(i.getType());

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The update code reads its Context from this static field, so it must point at the test
        // application before any check runs.
        DroiUpdateImpl.context = app;
        new java.util.Random(5).nextBytes(apkBytes);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        UpdateConfig.showDialog = true;
    }

    void serve(int versionCode, int updateType) throws Exception {
        // The file name includes versionCode and updateType, so two serve calls in one test do not
        // collide; TemporaryFolder.newFile fails on an existing name. For example, 1,1 gives
        // calc.apk.11 and 2,1 gives calc.apk.21.
        apk = tmp.newFile("calc.apk." + versionCode + updateType);
        Files.write(apk.toPath(), apkBytes);
        server = new UpdateServer(apk, versionCode, "2.0", 1, updateType, "Faster keys");
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Port 0 lets the server pick a free port, which start returns. As the proxy port, it
        // sends every plain HTTP request to the stub whatever host the app names.
        System.setProperty("http.proxyPort", String.valueOf(server.start(0)));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 1000 times at 10 ms, about ten seconds, idling the main looper between polls so
     * posted UI work runs. Fails if the condition still does not hold.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The next started activity that matches, waiting for background work; null if none comes. */
    Intent started(Predicate<Intent> which, int waitMs) throws InterruptedException {
        // Each pass drains all started intents and drops those that do not match; a waitMs of 0
        // gives exactly one pass.
        for (int t = 0; t <= waitMs; t += 10) {
            idle();
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (which.test(i)) {
                    return i;
                }
            }
            Thread.sleep(10);
        }
        return null;
    }

    DroiUpdateDialogActivity dialog(Intent intent) {
        assertNotNull(intent);
        return Robolectric.buildActivity(DroiUpdateDialogActivity.class, intent).setup().get();
    }

    /** Runs the check as DroiUpdate.update's thread does; returns its logged outcome. */
    String check() {
        // The log is cleared first, so the first DroiUpdateImpl entry is this run's result; the
        // task runs on the test thread, not its own.
        ShadowLog.clear();
        new UpdateCheckTask(app).run();
        idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("DroiUpdateImpl");
        return logs.get(0).msg;
    }

    void assertInstalls(Intent install) throws Exception {
        assertNotNull(install);
        // The install intent's data path names the downloaded file, which must hold exactly the
        // served bytes.
        assertArrayEquals(apkBytes, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }

    @Test
    public void d1_calculatorStartShowsNewVersionDialog() throws Exception {
        serve(2, 1);
        // Only the calculator is started, so the update check must come from its own startup; the
        // dialog may take up to ten seconds.
        Robolectric.buildActivity(AdvancedCalulator.class).setup();
        DroiUpdateDialogActivity d = dialog(started(DIALOG, 10000));
        String hint = ((TextView) d.findViewById(R.id.droi_update_hint)).getText().toString();
        assertTrue(hint, hint.contains("2.0") && hint.contains("200"));
        assertEquals("Faster keys", ((TextView) d.findViewById(R.id.droi_update_content)).getText().toString());
    }

    @Test
    public void checkResultCodes_onlyAnUpdateOpensTheDialog_orDownloadsSilentlyWithoutIt() throws Exception {
        // Outcomes in order: the same versionCode gives NO, a stopped server gives TIMEOUT, and a
        // newer version whose apk file is gone gives ERROR with no dialog. Restoring the file
        // gives YES and a dialog.
        serve(1, 1);
        assertEquals("CheckUpdate:NO", check());
        server.stop();
        assertEquals("CheckUpdate:TIMEOUT", check());
        serve(2, 1);
        apk.delete();
        assertEquals("CheckUpdate:ERROR", check());
        assertNull(started(DIALOG, 0));
        Files.write(apk.toPath(), apkBytes);
        assertEquals("CheckUpdate:YES", check());
        assertNotNull(started(DIALOG, 0));

        // With showDialog off, a found update is downloaded and handed to the installer without
        // any dialog.
        UpdateConfig.showDialog = false;
        check();
        assertInstalls(started(INSTALL, 10000));
        assertNull(started(DIALOG, 0));
    }

    @Test
    public void d2_okDownloadsWithNotificationThenInstalls() throws Exception {
        serve(2, 1);
        // DroiUpdate.update runs the check off the test thread, hence the ten-second wait for the
        // dialog.
        DroiUpdate.update(app);
        DroiUpdateDialogActivity d = dialog(started(DIALOG, 10000));
        // OK closes the dialog at once. The download then runs in the background, and its
        // notification must end at progress 100 with the completion text.
        d.findViewById(R.id.droi_update_id_ok).performClick();
        assertTrue(d.isFinishing());
        assertInstalls(started(INSTALL, 10000));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(DroiUpdateImpl.NOTIFICATION_ID);
        assertEquals(100, n.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("Download complete", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void cancel_offersAgain_unlessIgnoreChecked() throws Exception {
        serve(2, 1);
        // Cancel alone lets the next check offer the dialog again. Ticking the check box before
        // cancel stops later offers, and nothing is installed.
        check();
        DroiUpdateDialogActivity d = dialog(started(DIALOG, 0));
        d.findViewById(R.id.droi_update_id_cancel).performClick();
        assertTrue(d.isFinishing());
        check();
        d = dialog(started(DIALOG, 0));
        d.findViewById(R.id.droi_update_id_check).performClick();
        d.findViewById(R.id.droi_update_id_cancel).performClick();
        check();
        assertNull(started(DIALOG, 0));
        assertNull(started(INSTALL, 0));
    }

    @Test
    public void d3_forcedDownloadsInDialog_redownloadsAfterFailure_thenInstalls() throws Exception {
        // Update type 2 is the forced case: the check box is hidden and the download runs inside
        // the dialog, which stays open.
        serve(2, 2);
        DroiUpdate.update(app);
        DroiUpdateDialogActivity d = dialog(started(DIALOG, 10000));
        assertEquals(View.GONE, d.findViewById(R.id.droi_update_id_check).getVisibility());
        // With the served file gone, the download fails and the dialog's button turns into
        // Download again.
        apk.delete(); // the server has lost its file
        d.findViewById(R.id.droi_update_id_ok).performClick();
        assertFalse(d.isFinishing());
        assertEquals(View.GONE, d.findViewById(R.id.droi_update_dialog).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.droi_update_progress_dialog).getVisibility());
        await(() -> d.redownloadButton.getVisibility() == View.VISIBLE);
        assertEquals("Download again", d.redownloadButton.getText().toString());
        assertNull(started(INSTALL, 0));

        // After the file is restored, redownload installs. The button then reads Install, and a
        // second click must start the install intent within a single pass of started.
        Files.write(apk.toPath(), apkBytes);
        d.redownloadButton.performClick();
        assertInstalls(started(INSTALL, 10000));
        assertEquals("Install", d.redownloadButton.getText().toString());
        d.redownloadButton.performClick();
        assertInstalls(started(INSTALL, 0));
    }
}
