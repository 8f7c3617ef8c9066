/*
 * Forwards info messages to Android's Log, keeping the given tag unchanged.
 */
package com.ixvirex.sdk.internal;

import android.util.Log;

public class DroiLog {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
