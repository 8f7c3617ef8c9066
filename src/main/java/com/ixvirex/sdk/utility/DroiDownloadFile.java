/*
 * Fetches one URL with GET into the given file on the thread that start creates. Every event is
 * posted through one main-looper Handler, so the listener sees the events in the order they were
 * posted. A non-200 status fails with code 1 before onStart. Any exception, even one during
 * writing after onStart, fails with code 2.
 */
package com.ixvirex.sdk.utility;

import android.os.Handler;
import android.os.Looper;

import com.ixvirex.sdk.DroiError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL into a local file on its own thread; the events arrive on the main thread.
 * Failures carry code 1 for an HTTP error status, 2 for a network or file error.
 */
public class DroiDownloadFile implements Runnable {
    public interface DroiDownloadFileEventListener {
        void onStart(String fileName, long totalSize);

        void onProgress(String fileName, float percent);

        void onFinished(String fileName, String localPath);

        void onFailed(String fileName, DroiError error);
    }

    final String url;
    final File file;
    final DroiDownloadFileEventListener listener;
    /**
     * Bound to the main looper explicitly, so this object can be built on any thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    public DroiDownloadFile(String url, File file, DroiDownloadFileEventListener listener) {
        this.url = url;
        this.file = file;
        this.listener = listener;
    }

    public void start() {
        new Thread(this, "DroiDownloadFile").start();
    }

    @Override
    public void run() {
        final String name = file.getName();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                fail(name, 1, "HTTP " + status);
                return;
            }
            // -1 when the server sends no length; onStart then gets -1 and no progress events
            // follow.
            final long total = conn.getContentLengthLong();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStart(name, total);
                }
            });
            file.getParentFile().mkdirs();
            InputStream in = conn.getInputStream();
            OutputStream out = null;
            try {
                out = new FileOutputStream(file);
                byte[] buf = new byte[8192];
                long done = 0;
                int shown = -1;
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    done += n;
                    // Posted only when the whole percent changes. With total 100000 and full
                    // 8192-byte reads, the first events are 8 and 16, so at most 101 progress
                    // events are sent.
                    if (total > 0 && (int) (done * 100 / total) != shown) {
                        shown = (int) (done * 100 / total);
                        // Copied into a final local so each posted Runnable keeps this step's
                        // value.
                        final float percent = shown;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onProgress(name, percent);
                            }
                        });
                    }
                }
            } finally {
                // Both streams are closed before onFinished is posted, so the listener gets a
                // closed file.
                in.close();
                if (out != null) {
                    out.close();
                }
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFinished(name, file.getAbsolutePath());
                }
            });
        } catch (Exception e) {
            // Connection, read and file errors, including a file with no parent dir, land here as
            // code 2 carrying the exception's text.
            fail(name, 2, e.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void fail(final String name, int code, String message) {
        final DroiError error = new DroiError(code, message);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailed(name, error);
            }
        });
    }
}
