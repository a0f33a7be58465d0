package app.log;

import android.util.Log;

/**
 * Logging helper that only writes to Logcat while debug logging is enabled.
 */
public class DebugLog {

    /**
     * Volatile so a change made on one thread is seen by logging calls on every thread. It starts
     * false, so nothing reaches Logcat until it is set.
     */
    private static volatile boolean debugEnabled;

    /**
     * Log debug message - only while debug logging is enabled
     */
    public static void logDebug(String tag, String message) {
        if (isDebugEnabled()) {
            Log.d(tag, message);
        }
    }

    /**
     * Log error message - only while debug logging is enabled
     */
    public static void logError(String tag, String message) {
        if (isDebugEnabled()) {
            Log.e(tag, message);
        }
    }

    /**
     * Log error with exception - only while debug logging is enabled
     */
    public static void logException(String tag, String message, Throwable throwable) {
        if (isDebugEnabled()) {
            Log.e(tag, message, throwable);
        }
    }

    /**
     * Check if debug logging is enabled
     */
    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

}
