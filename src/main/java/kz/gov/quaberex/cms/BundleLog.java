package kz.gov.quaberex.cms;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The module's log. Level 1 is an error; any other level is logged as information.
 */
public class BundleLog {

    public static final BundleLog LOG = new BundleLog();

    private final Logger logger = Logger.getLogger("kz.gov.quaberex.cms");

    public void error(String msg, Throwable t) {
        log(1, msg, t);
    }

    public void log(int level, String msg, Throwable t) {
        logger.log(level == 1 ? Level.SEVERE : Level.INFO, msg, t);
    }
}
