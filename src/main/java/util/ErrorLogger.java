package util;

import android.util.Log;

/**
 * Writes caught failures to the log, where the screens go on without them.
 */
public final class ErrorLogger {
    private static final String TAG = "Forum";

    private ErrorLogger() {
    }

    public static void logException(Exception ex) {
        Log.e(TAG, String.valueOf(ex.getMessage()), ex);
    }

    public static void logError(Error error) {
        Log.e(TAG, String.valueOf(error.getMessage()), error);
    }
}
