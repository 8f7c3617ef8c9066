/*
 * Holds the product and version values sent with every query. build creates the single instance,
 * and getParameter reads it. build must run before any getParameter call, which otherwise throws,
 * and later build calls keep the first instance. The product and version strings come from the
 * Configuration.Feature defaults, and the release string comes from Build.VERSION.RELEASE.
 */
package com.tallalix.updateself.download;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.tallalix.updateself.custom.Configuration;

/**
 * 请求参数
 */
public class RequestParameter {
    private static RequestParameter instance;
    private static final String NONE = "null";
    private static final String TAG = "RequestParameter";
    public String PRODUCT;
    public String VERSION;
    public String VERSION_DISPLAY;
    public String VERSION_RELEASE;

    /**
     * Result codes: success is 0, and the four failure kinds run from 1 to 4.
     */
    public static final class OTAResult {
        public static final int RESULT_CANCEL = 1;
        public static final int RESULT_CHECKERROR = 3;
        public static final int RESULT_FAILED = 4;
        public static final int RESULT_SUCCESS = 0;
        public static final int RESULT_ZIPERROR = 2;
    }

    public static void build(Context context) {
        if (instance == null) {
            instance = new RequestParameter(context);
        }
    }

    public static RequestParameter getParameter() {
        if (instance != null) {
            return instance;
        }
        throw new RuntimeException("RequestParameter has not be initialized.");
    }

    /**
     * Fills the fields in a fixed order; if the configured display version is empty,
     * version_display throws IllegalArgumentException, so construction and build fail with it.
     */
    private RequestParameter(Context context) {
        product();
        version_display();
        version();
        version_release();
    }

    private void product() {
        this.PRODUCT = Configuration.Feature.ENG_DEFAULT_PRODUCT;
    }

    private void version_display() {
        this.VERSION_DISPLAY = Configuration.Feature.ENG_DEFAULT_VERSION_DISPLAY;
        if (TextUtils.isEmpty(this.VERSION_DISPLAY)) {
            throw new IllegalArgumentException("ENG_DEFAULT_VERSION_DISPLAY must not be null.");
        }
    }

    private void version() {
        this.VERSION = Configuration.Feature.ENG_DEFAULT_VERSION;
    }

    private void version_release() {
        this.VERSION_RELEASE = Build.VERSION.RELEASE;
    }
}
