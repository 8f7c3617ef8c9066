// Stands in for com.fenvezo.sdk.AdSize (an ad service's SDK, not rebuilt here): the kinds of ad
// slot the app asks for.
package com.fenvezo.sdk;

public enum AdSize {
    SplashAd,
    Banner
}
