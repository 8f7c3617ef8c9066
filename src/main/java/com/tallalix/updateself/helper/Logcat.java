package com.tallalix.updateself.helper;

import android.util.Log;

/**
 * Responsible for encapsulating log classes.
 */
public final class Logcat {

    private Logcat() {
    }

    /** Priority constant for the println method; use Log.v. */
    public static final int VERBOSE = 2;

    /** Priority constant for the println method; use Log.d. */
    public static final int DEBUG = 3;

    /** Priority constant for the println method; use Log.i. */
    public static final int INFO = 4;

    /** Priority constant for the println method; use Log.w. */
    public static final int WARN = 5;

    /** Priority constant for the println method; use Log.e. */
    public static final int ERROR = 6;

    /** Priority constant for the println method. */
    public static final int ASSERT = 7;

    /**
     * The name of the Log's global App.
     */
    private static final String APP_TAG = "updateSelf";

    private static final boolean LOGGABLE = true;

    private static final int PRIORITY = VERBOSE;
    private static String LOG_APP = "";

    /**
     * @param tag the Tag of Log
     * @param tr an exception to log
     */
    public static void v(String tag, Throwable tr) {
        log(VERBOSE, tag, "", tr);
    }

    /**
     * @param msg the Tag of Log followed by the message you would like logged.
     */
    public static void v(String... msg) {
        String tag = "";
        String msgInfo = "";
        if (msg.length > 0) {
            tag = msg[0];
        }
        if (msg.length > 1) {
            msgInfo = msg[1];
        }
        log(VERBOSE, tag, msgInfo, null);
    }

    /**
     * @param tag the Tag of Log
     * @param msg the message you would like logged.
     * @param tr an exception to log
     */
    public static void v(String tag, String msg, Throwable tr) {
        log(VERBOSE, tag, msg, tr);
    }

    /**
     * @param tag the Tag of Log
     * @param tr an exception to log
     */
    public static void d(String tag, Throwable tr) {
        log(DEBUG, tag, "", tr);
    }

    /**
     * @param msg the Tag of Log followed by the message you would like logged.
     */
    public static void d(String... msg) {
        String tag = "";
        String msgInfo = "";
        if (msg.length > 0) {
            tag = msg[0];
        }
        if (msg.length > 1) {
            msgInfo = msg[1];
        }
        log(DEBUG, tag, msgInfo, null);
    }

    /**
     * @param tag the Tag of Log
     * @param msg the message you would like logged.
     * @param tr an exception to log
     */
    public static void d(String tag, String msg, Throwable tr) {
        log(DEBUG, tag, msg, tr);
    }

    /**
     * @param tag the Tag of Log
     * @param tr an exception to log
     */
    public static void i(String tag, Throwable tr) {
        log(INFO, tag, "", tr);
    }

    /**
     * @param msg the Tag of Log followed by the message you would like logged.
     */
    public static void i(String... msg) {
        String tag = "";
        String msgInfo = "";
        if (msg.length > 0) {
            tag = msg[0];
        }
        if (msg.length > 1) {
            msgInfo = msg[1];
        }
        log(INFO, tag, msgInfo, null);
    }

    /**
     * @param tag the Tag of Log
     * @param msg the message you would like logged.
     * @param tr an exception to log
     */
    public static void i(String tag, String msg, Throwable tr) {
        log(INFO, tag, msg, tr);
    }

    /**
     * @param tag the Tag of Log
     * @param tr an exception to log
     */
    public static void w(String tag, Throwable tr) {
        log(WARN, tag, "", tr);
    }

    /**
     * @param msg the Tag of Log followed by the message you would like logged.
     */
    public static void w(String... msg) {
        String tag = "";
        String msgInfo = "";
        if (msg.length > 0) {
            tag = msg[0];
        }
        if (msg.length > 1) {
            msgInfo = msg[1];
        }
        log(WARN, tag, msgInfo, null);
    }

    /**
     * @param tag the Tag of Log
     * @param msg the message you would like logged.
     * @param tr an exception to log
     */
    public static void w(String tag, String msg, Throwable tr) {
        log(WARN, tag, msg, tr);
    }

    /**
     * @param tag the Tag of Log
     * @param tr an exception to log
     */
    public static void e(String tag, Throwable tr) {
        log(ERROR, tag, "", tr);
    }

    /**
     * @param msg the Tag of Log followed by the message you would like logged.
     */
    public static void e(String... msg) {
        String tag = "";
        String msgInfo = "";
        if (msg.length > 0) {
            tag = msg[0];
        }
        if (msg.length > 1) {
            msgInfo = msg[1];
        }
        log(ERROR, tag, msgInfo, null);
    }

    /**
     * @param tag the Tag of Log
     * @param msg the message you would like logged.
     * @param tr an exception to log
     */
    public static void e(String tag, String msg, Throwable tr) {
        log(ERROR, tag, msg, tr);
    }

    /**
     *
     * @param priority the priority of this log
     * @param tag the Tag of Log
     * @param msg the message you would like logged.
     * @param tr an exception to log
     */
    private static void log(int priority, String tag, String msg, Throwable tr) {

        if (!LOGGABLE) {
            return;
        }
        String message = mergeTagMsgExp(tag, msg, tr);
        if (priority >= PRIORITY) {
            Log.println(priority, APP_TAG + "/" + LOG_APP, message);
        }
    }

    /**
     *
     * @param tag the Tag of Log
     * @param msg the message you would like logged.
     * @param tr an exception to log
     * @return the merged message, prefixed with the caller's file, line and method
     */
    private static String mergeTagMsgExp(String tag, String msg, Throwable tr) {

        StackTraceElement[] ste = new Throwable().getStackTrace();
        StringBuilder buff = new StringBuilder().append('[');

        if (tag.length() > 0) {
            buff.append(tag).append(':');
        }
        buff.append(ste[3].getFileName()).append(':')
                .append(ste[3].getLineNumber()).append(':')
                .append(ste[3].getMethodName()).append("()")
                .append(']').append(' ').append('o').append('o')
                .append('o').append(' ').append(msg);
        if (tr != null) {
            buff.append('\n').append(Log.getStackTraceString(tr));
        }
        return buff.toString();
    }

    /**
     *
     * @param str the application's log name
     */
    public static void setAppLog(String str) {
        LOG_APP = str;
    }
}
