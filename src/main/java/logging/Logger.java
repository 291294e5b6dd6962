/*
 * Thin wrapper over android.util.Log: debug takes the caller's tag, and error always uses the
 * fixed AdSdk tag.
 */
package logging;

import android.util.Log;

/**
 * The SDK's log, written to android.util.Log.
 */
public final class Logger {
    private static final String TAG = "AdSdk";

    private Logger() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
