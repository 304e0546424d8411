/*
 * Thin wrappers over android.util.Log at info and error level that pass the tag and message
 * through unchanged.
 */
package com.valbebex.core.hema.protect;

import android.util.Log;

public class SdkHemaSecureBridge_Logger {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
