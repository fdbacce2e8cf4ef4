package at.solmelin.mft.sensor;

/**
 * Abstract Formatter class
 */
public abstract class LogFormatter {
    /**
     * Formatter's error logging
     * @param msg string informing message
     */
    public void error(String msg) {
        _logFormat(0, msg);
    }

    /**
     * Formatter's warning logging
     * @param msg string informing message
     */
    public void warn(String msg) {
        _logFormat(1, msg);
    }

    /**
     * Formatter's info logging
     * @param msg string informing message
     */
    public void info(String msg) {
        _logFormat(2, msg);
    }

    /**
     * Formatter's debug logging
     * @param msg string informing message
     */
    public void debug(String msg) {
        _logFormat(3, msg);
    }

    /**
     * Formatter's trace logging
     * @param msg string informing message
     */
    public void trace(String msg) {
        _logFormat(4, msg);
    }

    private void _logFormat(int level, String msg) {
        // format() always runs before Log._log filters by level, so formatting is paid for even
        // for messages that are dropped. The formatted text is what the callback receives.
        Log._log(level, format(msg));
    }

    /**
     * Returns the text to log for msg; subclasses typically add a prefix.
     */
    protected abstract String format(String msg);
}
