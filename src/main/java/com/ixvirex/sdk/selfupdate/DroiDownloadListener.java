package com.ixvirex.sdk.selfupdate;

import java.io.File;

/**
 * Events of an update download, on the main thread; progress is a percent (0 to 100).
 */
interface DroiDownloadListener {
    void onStart(long size);

    void onProgress(float progress);

    void onPatching();

    void onFinished(File file);

    void onFailed(int code);
}
