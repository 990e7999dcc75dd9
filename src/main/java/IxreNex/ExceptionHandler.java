package IxreNex;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Where exceptions that are caught and not passed on are reported: the JDK log.
 */
final class ExceptionHandler {
    private static final Logger LOG = Logger.getLogger("IxreNex");

    private ExceptionHandler() {
    }

    public static void handle(Throwable t) {
        // Logged at FINE, so it shows only when that level is enabled for the IxreNex logger.
        LOG.log(Level.FINE, t.toString(), t);
    }
}
