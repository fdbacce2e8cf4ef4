package at.solmelin.mft.sensor;

/**
 * Logging wrapper class
 * Levels: 0 error, 1 warning, 2 info, 3 debug, 4 trace
 */
public class Log {
    private static final String TAG = "MFT.Sensor";
    /**
     * Levels run 0 to 4, so the default 5 lets every message through; a negative level silences
     * all, including the callback.
     */
    private static int _level = 5;
    private static Callback _logCB = null;

    public interface Callback {
        void onLog(int level, String msg);
    }

    /**
     * Returns the current log level
     * @return log level
     */
    public static int getLevel() {
        return _level;
    }

    /**
     * Sets the current log level
     * @param level log level
     */
    public static void setLevel(int level) {
        _level = level;
    }

    /**
     * Set the logger's callback (used for library's self callback)
     * @param callback callback interface or null
     */
    public static void setLogCallback(Callback callback) {
        _logCB = callback;
    }

    /**
     * Sensor Libraries error logging
     * @param msg string message
     */
    public static void error(String msg) {
        _log(0, msg);
    }

    /**
     * Sensor Libraries warning logging
     * @param msg string message
     */
    public static void warn(String msg) {
        _log(1, msg);
    }

    /**
     * Sensor Libraries info logging
     * @param msg string message
     */
    public static void info(String msg) {
        _log(2, msg);
    }

    /**
     * Sensor Libraries debug logging
     * @param msg string message
     */
    public static void debug(String msg) {
        _log(3, msg);
    }

    /**
     * Sensor Libraries trace logging
     * @param msg string message
     */
    public static void trace(String msg) {
        _log(4, msg);
    }

    /**
     * Logging method, which connects to Android logger using TAG
     * If a Callback is set, it will be called, too.
     * @param level log level
     * @param msg string message
     */
    static void _log(int level, String msg) {
        // Messages above the current level reach neither Android's log nor the callback.
        if (level > _level) {
            return;
        }
        switch (level) {
            case 1:
                android.util.Log.w(TAG, msg);
                break;
            case 0:
                android.util.Log.e(TAG, msg);
                break;
            case 2:
                android.util.Log.i(TAG, msg);
                break;
            case 3:
                android.util.Log.d(TAG, msg);
                break;
            // Level 4, and any level outside 0 to 3, logs as verbose.
            default:
                android.util.Log.v(TAG, msg);
                break;
        }
        // The callback gets the unformatted level and the message only after it has gone to
        // Android's log.
        if (_logCB != null) {
            _logCB.onLog(level, msg);
        }
    }

}
