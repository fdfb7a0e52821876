package com.dorrarex.SDK;

import android.util.Log;

/**
 * Writes the SDK's messages to android.util.Log. A message is formatted with String.format only
 * when args are given, so a message or URL holding '%' is logged as it is.
 */
public final class DownloadLogger {

    private DownloadLogger() {
    }

    public static void debug(String tag, String message, Object... args) {
        Log.d(tag, format(message, args));
    }

    public static void info(String tag, String message, Object... args) {
        Log.i(tag, format(message, args));
    }

    public static void warn(String tag, String message, Object... args) {
        Log.w(tag, format(message, args));
    }

    public static void error(String tag, String message, Object... args) {
        Log.e(tag, format(message, args));
    }

    /**
     * Only a call with args goes through String.format, so a '%' in a plain message is never read
     * as a placeholder. A message passed with args must be a valid format string.
     */
    private static String format(String message, Object... args) {
        return args == null || args.length == 0 ? message : String.format(message, args);
    }
}
