/*
 * Lets a connector request raise log4j output for its own duration, through the shared controller
 * singleton. init calls start, which fetches that controller and passes it the deny flag;
 * collecting fails until start has run. startCollecting parses the client's "level" parameter,
 * stores it on the current action log and opens an override; stopCollecting reads the stored level
 * back to close the matching override.
 */
package norvovan.repackaged;

import com.norvovan.connector.ActionLog;
import com.norvovan.connector.NorvoVanClientContext;
import com.norvovan.connector.NorvoVanContextHolder;
import com.norvovan.connector.LoggingFrameworkDriver;

import java.util.logging.Logger;

import org.apache.log4j.Level;

public class Log4jFrameworkDriver implements LoggingFrameworkDriver {

    private static Logger logger = Logger.getLogger(Log4jFrameworkDriver.class.getName());

    private boolean denyConnectorMessages = false;

    private Log4jController controller;

    public void init() {
        logger.finest("Deny NorvoVan Connector messages: " + denyConnectorMessages);
        start();
    }

    public void destroy() {
        stop();
    }

    /**
     * @see LoggingFrameworkDriver#startCollecting(NorvoVanClientContext)
     */
    public void startCollecting(NorvoVanClientContext clientContext) {
        Level logLevel = null;
        if (clientContext != null) {
            // An unknown level name becomes DEBUG, the log4j default for Level.toLevel(String).
            logLevel = parseLevel((String) clientContext.getRequestParameter("level"));
        }
        ActionLog actionLog = NorvoVanContextHolder.peekActionLog();
        if (actionLog != null) {
            // The level is stored even when null, so stopCollecting passes back exactly the value
            // that startCollecting used.
            actionLog.setAttribute("Log4jLevel", logLevel);
            controller.startLevelOverride(logLevel);
        }
    }

    /**
     * @see LoggingFrameworkDriver#stopCollecting(NorvoVanClientContext)
     */
    public void stopCollecting(NorvoVanClientContext clientContext) {
        ActionLog actionLog = NorvoVanContextHolder.peekActionLog();
        if (actionLog != null) {
            Level logLevel = (Level) actionLog.getAttribute("Log4jLevel");
            controller.stopLevelOverride(logLevel);
        }
    }

    private Level parseLevel(String level) {
        Level parsed = null;

        if (level != null) {
            // log level should use values of org.apache.log4j.Level
            parsed = Level.toLevel(level);
        }

        return parsed;
    }

    public synchronized void start() {
        controller = Log4jController.getInstance();
        controller.setDenyConnectorMessages(denyConnectorMessages);
    }

    public synchronized void stop() {
        // Guards a stop that runs before any start has set the controller.
        if (controller != null) {
            controller.shutdown();
        }
    }

}
