// Stands in for com.fenvezo.sdk.AdViewListener (an ad service's SDK, not rebuilt here): what an
// AdView reports to the app.
package com.fenvezo.sdk;

public interface AdViewListener {
    void onAdSwitch();

    void onAdShow();

    void onAdReady();

    void onAdFailed(String reason);

    void onAdDismissed();

    void onAdClick();
}
