/*
 * Writes errors with their stack traces, and warnings, to the Android log; a null message is
 * logged as "null".
 */
package b.a.q.g.h;

import android.util.Log;

public class ErrorLogger {

    public static void logError(String tag, String message, Throwable exception) {
        Log.e(tag, String.valueOf(message), exception);
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }
}
