/*
 * Helpers for Android views and feedback: a synthetic touch cancel, setters that only touch a view
 * when the value changes, and text or progress setters on child views found by id. Toasts go
 * through one cached Toast held weakly, so a new message replaces the text of the current toast
 * instead of queuing another. BatchTap is a click listener that reports a click only when a set
 * number of taps lands inside a time window.
 */
package com.tallalix.updateself.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public final class UiUtils {
    /**
     * Weak so the cached toast can be garbage collected; once it is, the next showToast call
     * builds a fresh one.
     */
    private static WeakReference<Toast> sToast;

    public static void cancelTouchEvent(View v) {
        if (v != null) {
            // A cancel event at (0, 0) with matching down and event times, which makes the view
            // drop any gesture it is tracking.
            MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0);
            v.dispatchTouchEvent(event);
            // The event came from the obtain pool, so it is returned after dispatch and must not
            // be used afterwards.
            event.recycle();
        }
    }

    public static void setVisibility(View v, int vis) {
        if (v.getVisibility() != vis) {
            v.setVisibility(vis);
        }
    }

    public static void setEnabled(View v, boolean enabled) {
        if (v.isEnabled() != enabled) {
            v.setEnabled(enabled);
        }
    }

    public static void checkUiThread(Context c) {
        // Throws AssertionError whenever the caller is not on the thread of the context's main
        // looper.
        if (Thread.currentThread() != c.getMainLooper().getThread()) {
            throw new AssertionError("UnExpected main thread!!!");
        }
    }

    public static void setText(View v, int id, int resId) {
        ((TextView) v.findViewById(id)).setText(resId);
    }

    public static void setText(View v, int id, String txt) {
        ((TextView) v.findViewById(id)).setText(txt);
    }

    /**
     * Max is set before progress because ProgressBar clamps progress to the current max.
     */
    public static void setProgress(View v, int id, int max, int progress) {
        ((ProgressBar) v.findViewById(id)).setMax(max);
        ((ProgressBar) v.findViewById(id)).setProgress(progress);
    }

    @SuppressLint("ShowToast")
    public static void showToast(Context context, int resId) {
        // Reusing one Toast means rapid calls update the visible message rather than stacking
        // toasts.
        Toast t = sToast == null ? null : sToast.get();
        if (t == null) {
            // Uses the application context so the cached toast does not keep an Activity alive.
            t = Toast.makeText(context.getApplicationContext(), "", Toast.LENGTH_SHORT);
            sToast = new WeakReference<>(t);
        }
        t.setText(resId);
        t.show();
    }

    @SuppressLint("ShowToast")
    public static void showToast(Context context, CharSequence s) {
        Toast t = sToast == null ? null : sToast.get();
        if (t == null) {
            t = Toast.makeText(context.getApplicationContext(), "", Toast.LENGTH_SHORT);
            sToast = new WeakReference<>(t);
        }
        t.setText(s);
        t.show();
    }

    public static void clearToast() {
        // Does nothing when no toast was shown yet or the cached one has been collected.
        if (sToast != null && sToast.get() != null) {
            sToast.get().cancel();
        }
    }

    /**
     * Keeps the times of the last batch taps in an array, oldest first, and calls onBatchTap when
     * the oldest of them is within the interval of now.
     */
    public abstract static class BatchTap implements View.OnClickListener {
        private final long[] mHits;
        private final int mInterval;

        public BatchTap() {
            this(3, 500);
        }

        public BatchTap(int batch, int interval) {
            mHits = new long[batch];
            mInterval = interval;
        }

        @Override
        public void onClick(View v) {
            if (tap()) {
                onBatchTap(v);
            }
        }

        private boolean tap() {
            // Shifts the window left, dropping the oldest time, then stores the current time last.
            // With the defaults (3 taps, 500 ms), taps at 0, 200 and 400 ms give [0, 200, 400] and
            // 0 >= 400 - 500 fires; taps at 0, 300 and 600 give 0 >= 100, which does not. A fourth
            // tap at 450 gives [200, 400, 450] and fires again.
            System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
            mHits[mHits.length - 1] = SystemClock.uptimeMillis();
            return mHits[0] >= (SystemClock.uptimeMillis() - mInterval);
        }

        public abstract void onBatchTap(View v);
    }
}
