/*
 * Connects java.util.logging to the connector. init installs a handler. startCollecting maps the
 * request's "level" parameter to a JUL level, stores it on the current action log as "JulLevel"
 * and starts a level override on the handler. stopCollecting reads that attribute back, so the
 * override released is the one that was started even if the parameters differ. Both collecting
 * methods use the handler set by startConnector, so init must run first.
 */
package norvovan.repackaged;

import com.norvovan.connector.ActionLog;
import com.norvovan.connector.NorvoVanClientContext;
import com.norvovan.connector.NorvoVanContextHolder;
import com.norvovan.connector.LoggingFrameworkDriver;

import java.util.logging.Level;
import java.util.logging.Logger;

public class JulDriver implements LoggingFrameworkDriver {
    private static Logger logger = Logger.getLogger(JulDriver.class.getName());

    /**
     * Passed to the handler as its own-namespace ignore flag. It is never changed from false in
     * this class.
     */
    private boolean denyConnectorMessages = false;
    private NorvoVanJulHandler connector;

    public void init() {

        logger.finest("Deny NorvoVan Connector messages: " + denyConnectorMessages);

        startConnector();
    }

    public void destroy() {
        stopConnector();
    }

    @Override
    public void startCollecting(NorvoVanClientContext clientContext) {
        Level logLevel = null;
        if (clientContext != null) {
            // Stays null when there is no context or no "level" parameter.
            logLevel = parseLevel((String) clientContext.getRequestParameter("level"));
        }

        ActionLog actionLog = NorvoVanContextHolder.peekActionLog();
        // The level is recorded and the override started only when an action log is open. A null
        // level is recorded and passed as is.
        if (actionLog != null) {
            actionLog.setAttribute("JulLevel", logLevel);
            connector.startLevelOverride(logLevel);
        }
    }

    @Override
    public void stopCollecting(NorvoVanClientContext clientContext) {
        ActionLog actionLog = NorvoVanContextHolder.peekActionLog();
        if (actionLog != null) {
            Level logLevel = (Level) actionLog.getAttribute("JulLevel");
            connector.stopLevelOverride(logLevel);
        }
    }

    /**
     * Matching ignores case. "error" and "fatal" both give SEVERE. Any other non-null word, for
     * example "verbose", gives FINER, and null stays null.
     */
    private Level parseLevel(String level) {
        Level parsed = null;
        if (level != null) {
            level = level.toLowerCase();
            if (level.equals("debug")) {
                parsed = Level.FINE;
            } else if (level.equals("info")) {
                parsed = Level.INFO;
            } else if (level.equals("warn")) {
                parsed = Level.WARNING;
            } else if (level.equals("error")) {
                parsed = Level.SEVERE;
            } else if (level.equals("fatal")) {
                parsed = Level.SEVERE;
            } else if (level.equals("trace")) {
                parsed = Level.FINEST;
            } else {
                parsed = Level.FINER;
            }
        }
        return parsed;
    }

    /**
     * Synchronized with stopConnector. It replaces the stored handler with the newly installed one
     * and then applies the ignore flag.
     */
    public synchronized void startConnector() {
        connector = NorvoVanJulHandler.install();
        connector.setIgnoreOwnNamespace(denyConnectorMessages);
    }

    /**
     * Does nothing if startConnector never ran.
     */
    public synchronized void stopConnector() {
        if (connector != null) {
            connector.detach();
        }
    }

}
