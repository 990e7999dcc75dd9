package IxreNex;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The connection's log of notices. Levels run from 1 (errors) to 5 (most detail); a message above
 * the log's verbosity is dropped. Messages go to the java.util.logging logger "IxreNex".
 */
public class MessageLog {
    private static final Level[] LEVELS = {Level.SEVERE, Level.WARNING, Level.INFO, Level.FINE, Level.FINER};
    private static final Logger LOGGER = Logger.getLogger("IxreNex");

    private final int verbosity;

    public MessageLog(int verbosity) {
        this.verbosity = verbosity;
    }

    /** Logs the message with {n} markers filled from args, tagged with the topic or code. */
    public void log(int level, String topic, String format, Object... args) {
        if (level <= verbosity) {
            // The check above uses the raw level, but the logger level is clamped to 1..5: 7 logs
            // as FINER, and 0 or below logs as SEVERE whenever verbosity is 0 or more.
            LOGGER.log(LEVELS[Math.max(1, Math.min(level, 5)) - 1], "[" + topic + "] " + FunctionErrors.format(format, args));
        }
    }
}
