/*
 * Checks HttpManager directly against the local UpdateServer: the query's result codes and the
 * NewUpdateInfo it saves, the download outcomes reported to the IProgressObserver, resuming a
 * partial file, and DownloadInfo's saved form and states. Each test gets a 100000-byte apk from a
 * fixed seed, a server offering version code 2 behind the HTTP proxy properties, mounted storage,
 * and a manager whose observer records every progress pair and the last finished code into fields
 * for the asserts.
 */
package com.tallalix.updateself.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.tallalix.updateself.helper.Util;
import com.tallalix.updateself.update.IProgressObserver;
import com.tallalix.updateself.update.UpdateManager.DownloadRes;
import com.tallalix.updateself.update.UpdateManager.QueryRes;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import updateserver.UpdateServer;

/** The query's DES packet against the stub server, HttpManager's result codes, resumed downloads. */
@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context context;
    private File apk;
    private byte[] apkBytes = new byte[100000];
    private UpdateServer server;
    private HttpManager manager;
    /**
     * Each entry is {current, total}, kept in the order of the calls.
     */
    private final List<int[]> progress = new ArrayList<>();
    /**
     * Starts at -1 and is overwritten by each finished call, so it always holds the most recent
     * result.
     */
    private int finished = -1;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        new Random(7).nextBytes(apkBytes);
        apk = tmp.newFile("calc-2.apk");
        Files.write(apk.toPath(), apkBytes);
        server = startServer(2);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 1000 blocks in each count is room enough for the download; downloadErrors lowers the
        // free counts to 1 block to trigger NO_ENOUGH_SPACE.
        ShadowStatFs.registerStats(Util.getSdcardPath(), 1000, 1000, 1000);
        manager = new HttpManager(context, "test", new IProgressObserver.Stub() {
            @Override
            public void update(int current, int total) {
                progress.add(new int[] {current, total});
            }

            @Override
            public void finished(int result) {
                finished = result;
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private UpdateServer startServer(int versionCode) throws IOException {
        UpdateServer s = new UpdateServer(apk, versionCode, "2.0", 1, 1, "Faster keys");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(s.start(0)));
        return s;
    }

    /**
     * Runs a query that must find version 2, builds a type 1 DownloadInfo from the saved answer,
     * and writes the given bytes as the in-progress download file, so the next download resumes
     * from them.
     */
    private DownloadInfo queriedDownload(byte[] partial) throws IOException {
        assertEquals(QueryRes.FOUND_NEW, manager.queryUpdate());
        HttpManager.NewUpdateInfo info = Util.getNewInfo(context);
        DownloadInfo down = new DownloadInfo(info.md5, info.fileUrl, 1, info.verCode, info.totelsize);
        down.getDownloadFile(context).getParentFile().mkdirs();
        Files.write(down.getDownloadFile(context).toPath(), partial);
        return down;
    }

    @Test
    public void queryPacketReadByServerAndAnswerSaved() {
        assertEquals(QueryRes.FOUND_NEW, manager.queryUpdate());
        HttpManager.NewUpdateInfo info = Util.getNewInfo(context);
        assertEquals(2, info.verCode);
        assertEquals(1, info.policy);
        assertEquals("2.0", info.dTitle);
        assertEquals("Faster keys", info.dContent);
        assertEquals(server.md5, info.md5);
        assertEquals(100000, info.totelsize);
        assertEquals(24, info.updateFrequency);
        // The URL names a remote host, not the stub; the proxy setting is what sends the download
        // to the local server.
        assertEquals("http://update-market.example:2520/download/calc-2.apk", info.fileUrl);
    }

    @Test
    public void queryNoNewAndHttpError() throws IOException {
        server.stop();
        server = startServer(1);
        // A server that offers only version 1 gives NO_NEW and leaves no new info saved; once the
        // server is stopped, the query gives HTTP_ERROR.
        assertEquals(QueryRes.NO_NEW, manager.queryUpdate());
        assertNull(Util.getNewInfo(context));
        server.stop();
        assertEquals(QueryRes.HTTP_ERROR, manager.queryUpdate());
    }

    @Test
    public void downloadResumesPartialFileWithRange() throws IOException {
        DownloadInfo down = queriedDownload(Arrays.copyOf(apkBytes, 60000));
        manager.downloadUpdate(down);
        assertEquals(DownloadRes.DOWNLOAD_COMPLETE, finished);
        // With 60000 of the 100000 bytes already present, the first progress report is past 60000,
        // so the download continued rather than starting over; the last report is 100000 of
        // 100000.
        assertTrue(progress.get(0)[0] > 60000);
        assertArrayEquals(new int[] {100000, 100000}, progress.get(progress.size() - 1));
        assertEquals(100000, Util.getDownloadSize(context));
        assertArrayEquals(apkBytes, Files.readAllBytes(down.getDownloadFile(context).toPath()));
    }

    @Test
    public void downloadErrors() throws IOException {
        DownloadInfo down = queriedDownload(new byte[60000]);
        // The outcomes are checked in turn: removed storage gives SDCARD_LOST, 1 free block gives
        // NO_ENOUGH_SPACE, a zero-filled partial file gives DOWNLOAD_FAILED, and a stopped server
        // gives CONNECT_ERROR.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        manager.downloadUpdate(down);
        assertEquals(DownloadRes.SDCARD_LOST, finished);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Util.getSdcardPath(), 1000, 1, 1);
        manager.downloadUpdate(down);
        assertEquals(DownloadRes.NO_ENOUGH_SPACE, finished);
        // the partial file is not the server's: the md5 check fails and drops it
        ShadowStatFs.registerStats(Util.getSdcardPath(), 1000, 1000, 1000);
        manager.downloadUpdate(down);
        assertEquals(DownloadRes.DOWNLOAD_FAILED, finished);
        assertFalse(down.getDownloadFile(context).exists());
        server.stop();
        manager.downloadUpdate(down);
        assertEquals(DownloadRes.CONNECT_ERROR, finished);
    }

    @Test
    public void downloadInfoSavedFormAndStates() throws IOException {
        // The arguments are md5, url, type 2, version code 3 and total size 5; a new info starts
        // in state 1, and downloadPaused moves it to state 3.
        DownloadInfo down = new DownloadInfo("0123abcd", "http://h.example/f.apk", 2, 3, 5);
        assertEquals(1, down.state);
        down.downloadPaused();
        Util.saveDownloadInfo(context, down);
        DownloadInfo back = Util.getDownloadInfo(context);
        // The saved string reads back unchanged, together with the md5, type, size and paused
        // state.
        assertEquals(down.getDownloadInfoStr(), back.getDownloadInfoStr());
        assertEquals("0123abcd", back.md5);
        assertEquals(2, back.type);
        assertEquals(5, back.totalSize);
        assertEquals(3, back.state);
        back.getDownloadFile(context).getParentFile().mkdirs();
        Files.write(back.getDownloadFile(context).toPath(), new byte[3]);
        // With 3 of the 5 expected bytes the download is not complete and stays in state 3; with
        // all 5 it moves to state 4, the bytes end up in the apk file, and the download file no
        // longer exists.
        assertFalse(back.downloadComplete(context));
        assertEquals(3, back.state);
        Files.write(back.getDownloadFile(context).toPath(), new byte[5]);
        assertTrue(back.downloadComplete(context));
        assertEquals(4, back.state);
        assertEquals(5, back.getApkFile(context).length());
        assertFalse(back.getDownloadFile(context).exists());
    }
}
