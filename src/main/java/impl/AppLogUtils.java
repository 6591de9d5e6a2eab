package impl;

import android.util.Log;

public final class AppLogUtils {

    /**
     * Logs the message as a warning when flag is true; returns flag.
     */
    public static boolean warnIfInitialized(boolean flag, String message) {
        if (flag) {
            Log.w(DefaultAppLogCore.TAG, message);
        }
        return flag;
    }
}
