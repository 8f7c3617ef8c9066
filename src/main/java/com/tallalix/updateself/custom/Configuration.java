/*
 * Groups fixed build-time settings into nested holder classes by area: download, feature defaults,
 * install, local patch files, logging and query. Every member is a static final primitive or
 * string set from a constant expression, so the compiler inlines each value into the classes that
 * read it, and changing one means recompiling those readers as well. RequestParameter reads the
 * Feature product and version strings to fill every query request.
 */
package com.tallalix.updateself.custom;

public class Configuration {

    public static final class Download {
        public static final float DOWNLOAD_AUTO_POWER_THRESHOLD = 0.2f;
        public static final long DOWNLOAD_ELAPSED_INTERVAL = 3600000;
        public static final boolean DOWNLOAD_PROGRESS_DETAIL_LOG = false;
    }

    public static final class Feature {
        public static final String CONFIG_LOCALSCANNER = "r";
        public static final String ENG_DEFAULT_IMEI = "0000";
        public static final String ENG_DEFAULT_IMSI = "0000";
        /**
         * These three strings become the product, version and version_display fields of each query
         * body through RequestParameter, and the display version must be non-empty or
         * RequestParameter's constructor throws.
         */
        public static final String ENG_DEFAULT_PRODUCT = "tallalix_X5_zh_tallalix6";
        public static final String ENG_DEFAULT_VERSION = "tallalix6.0.V1.06";
        public static final String ENG_DEFAULT_VERSION_DISPLAY = "tallalix6.0.V1.06";
        public static final boolean ENG_DEVICE_STUBBED = true;
        public static final boolean ENG_ENGNEERING = false;
        public static final boolean ENG_NOTIFICATION_APPICON = true;
        public static final boolean ENG_STORAGE_SINGLE = true;
    }

    public static final class Install {
        public static final float INSTALL_POWER_THRESHOLD = 0.3f;
        public static final long REMIND_INSTALL_INTERVAL = 21600000;
    }

    public static final class Local {
        public static final boolean LOCAL_SCAN_DETAIL_LOG = false;
        public static final String PATCH_COMPONENT_MD5 = "md5.txt";
        public static final String PATCH_COMPONENT_UPDATE = "update.zip";
        public static final boolean PATCH_PACKAGE_IN_PACKAGE = true;
    }

    public static final class Log {
        public static final boolean LOG_LOGGABLE = true;
        public static final int LOG_PRIORITY = 2;
    }

    public static final class Query {
        public static final long QUERY_ELAPSED_INTERVAL = 300000;
        public static final long QUERY_SYSEVENT_INTERVAL = 28800000;
        public static final boolean QUERY_TIME_VERIFY_ENABLE = true;
        public static final long QUERY_TIMING_INTERVAL = 86400000;
    }
}
