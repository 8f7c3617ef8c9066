// Stands in for com.fenvezo.sdk.AdView (an ad service's SDK, not rebuilt here). There is no ad
// service here: once attached to a window the view reports onAdFailed through the main thread,
// and it shows nothing.
package com.fenvezo.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class AdView extends View {
    private static final Map<String, int[]> SIZES = new HashMap<String, int[]>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AdSize adSize;
    private final String slotId;
    private AdViewListener listener;

    private final Runnable reportFailure = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onAdFailed("no ad service for " + adSize + " slot " + slotId);
            }
        }
    };

    public AdView(Context context, AdSize adSize, String slotId) {
        super(context);
        this.adSize = adSize;
        this.slotId = slotId;
    }

    /** The size in pixels an ad of this slot takes. */
    public static void setAdSize(String slotId, int width, int height) {
        SIZES.put(slotId, new int[] {width, height});
    }

    /** Nothing to fetch ahead: there is no ad service to load from. */
    public static void preLoad(Context context) {
    }

    public void setListener(AdViewListener listener) {
        this.listener = listener;
    }

    public void onDesroyAd() {
        listener = null;
        mainHandler.removeCallbacks(reportFailure);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mainHandler.post(reportFailure);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int[] size = SIZES.get(slotId);
        if (size == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            setMeasuredDimension(resolveSize(size[0], widthMeasureSpec), resolveSize(size[1], heightMeasureSpec));
        }
    }
}
