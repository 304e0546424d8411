/*
 * Installs a process-wide uncaught-exception handler that logs a crash summary with the full stack
 * trace and posts a shortened copy to the server. It then hands the exception to whichever default
 * handler was in place before, or kills the process if there was none. install() must run once to
 * chain in; later calls return early.
 */
package com.valbebex.core.hema.protect;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 全局崩溃捕获
 */
public class SdkHemaSecureBridge_CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";
    private static boolean sInstalled = false;
    private final Thread.UncaughtExceptionHandler originalHandler;

    private SdkHemaSecureBridge_CrashHandler(Thread.UncaughtExceptionHandler original) {
        this.originalHandler = original;
    }

    public static void install() {
        if (sInstalled) return;
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        // Also returns without wrapping when an instance is already the default, so a handler
        // never chains to itself and reports each crash twice; sInstalled stays false on this
        // path.
        if (original instanceof SdkHemaSecureBridge_CrashHandler) return;
        Thread.setDefaultUncaughtExceptionHandler(new SdkHemaSecureBridge_CrashHandler(original));
        sInstalled = true;
        SdkHemaSecureBridge_Logger.i(TAG, "Crash handler installed");
    }

    public static boolean isInstalled() {
        return sInstalled;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Reporting runs first so the log and post are attempted before the previous handler takes
        // over and, with Android's default handler, ends the process.
        handleException(thread, throwable);
        if (originalHandler != null) {
            originalHandler.uncaughtException(thread, throwable);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    private void handleException(Thread thread, Throwable throwable) {
        // Every step is caught so that a failure while building or reporting still lets
        // uncaughtException reach the previous handler.
        try {
            String crashInfo = buildCrashInfo(thread, throwable);
            SdkHemaSecureBridge_Logger.e(TAG, "CRASH: " + crashInfo);
            Log.e("SdkHemaSecureBridge_CRASH", crashInfo);
            reportCrash(crashInfo);
        } catch (Exception e) {
            Log.e(TAG, "Failed to handle exception: " + e.getMessage());
        }
    }

    private String buildCrashInfo(Thread thread, Throwable throwable) {
        StringBuilder sb = new StringBuilder();
        sb.append("Thread: ").append(thread.getName()).append("\n");
        sb.append("Exception: ").append(throwable.getClass().getName()).append("\n");
        // getMessage may be null, which StringBuilder appends as the text "null".
        sb.append("Message: ").append(throwable.getMessage()).append("\n\n");
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        pw.flush();
        sb.append(sw.toString());
        return sb.toString();
    }

    private static final String PATH_CRASH = "role/report";

    private void reportCrash(String crashInfo) {
        try {
            Map<String, String> params = new LinkedHashMap<>();
            params.put("event_type", "crash");
            params.put("role_name", "SDK Crash Report");
            params.put("role_level", "0");
            // The crash text goes in server_name, cut to its first 500 characters; a
            // 1,200-character trace sends only characters 0 to 499.
            params.put("server_name", crashInfo.length() > 500 ? crashInfo.substring(0, 500) : crashInfo);
            params.put("role_id", "sdk_crash");
            params.put("server_id", "");
            // Crash data is mapped onto the role-report form with fixed role values, and a null
            // third argument is passed, so no response is handled here.
            SdkHemaSecureBridge_NetworkHelper.post(PATH_CRASH, params, null);
        } catch (Exception e) {
            Log.e(TAG, "Failed to report crash: " + e.getMessage());
        }
    }

}
