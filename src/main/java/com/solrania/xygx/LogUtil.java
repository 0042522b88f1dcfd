/*
 * Thin wrappers over android.util.Log at debug, error and info levels that write nothing unless
 * GameConfig.JYMY_LOG_DEBUG is true at call time; the one-argument forms use a fixed tag.
 */
package com.solrania.xygx;

import android.util.Log;

public class LogUtil {


    /**
     * Tag used by every overload that takes no tag argument.
     */
    private static final String LOG_TAG = "jzmySDK_log";


    public static void d(String log) {
        if (GameConfig.JYMY_LOG_DEBUG) {
            Log.d(LOG_TAG, log);
        }
    }

    public static void d(String tag, String log) {
        if (GameConfig.JYMY_LOG_DEBUG) {
            Log.d(tag, log);
        }
    }

    public static void e(String log) {
        if (GameConfig.JYMY_LOG_DEBUG) {
            Log.e(LOG_TAG, log);
        }
    }

    public static void e(String tag, String log) {
        if (GameConfig.JYMY_LOG_DEBUG) {
            Log.e(tag, log);
        }
    }

    /**
     * Passing the throwable lets Log append its stack trace to the message.
     */
    public static void e(String log, Throwable throwable) {
        if (GameConfig.JYMY_LOG_DEBUG) {
            Log.e(LOG_TAG, log, throwable);
        }
    }

    public static void i(String log) {
        if (GameConfig.JYMY_LOG_DEBUG) {
            Log.i(LOG_TAG, log);
        }
    }

    public static void i(String tag, String log) {
        if (GameConfig.JYMY_LOG_DEBUG) {
            Log.i(tag, log);
        }
    }
}
