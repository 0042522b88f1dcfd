/*
 * Declares a native toEncode that takes a Context and a key string; the YxoCore library loads
 * once, when the class is initialized.
 */
package com.minolia.utils;

import android.content.Context;

public class SecTool {

    public static native String toEncode(Context context, String orgKey);

    private static volatile boolean mIsLibLoaded = false;
    static {
        synchronized (SecTool.class) {
            if (!mIsLibLoaded) {
                System.loadLibrary("YxoCore");
                mIsLibLoaded = true;
            }
        }
    }
}
