/* Stand-in for the host platform (kd.bos API): a plain in-memory replacement, not the platform. */
package kd.bos.logging;

import java.util.logging.Logger;

/** Writes through java.util.logging. */
public class Log {

    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    /**
     * Only info exists here; the platform's Log also has debug, warn and error.
     */
    public void info(String message) {
        logger.info(message);
    }
}
