package com.ixvirex.sdk.selfupdate;

/**
 * Events of an in-app update: onFailed gives 0 for no update, 1 for a failed download, 2 for a
 * failed request.
 */
interface DroiInappUpdateListener {
    void onStart(long size, DroiInappUpdateResponse response);

    void onProgress(float percent);

    void onFinished(String localPath, DroiInappUpdateResponse response);

    void onFailed(int code);
}
