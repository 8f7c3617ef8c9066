// Stands in for com.fenvezo.sdk.AdView (an ad service's SDK, not rebuilt here). There is no ad
// service here: once attached to a window the view reports onAdFailed through the main thread,
// and it shows nothing and takes no room.
package com.fenvezo.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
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
        setVisibility(GONE);
    }

    public static void setAdSize(String slotId, int width, int height) {
        // Sizes are for the ad service; with none here, there is no ad to size.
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
}
