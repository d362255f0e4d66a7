package norvovan.repackaged;

import com.norvovan.connector.ActionLog;
import com.norvovan.connector.NorvoVanContextHolder;
import com.norvovan.connector.LogSink;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Handler for the root logger that forwards records to the current action log's sink. It also
 * wraps other handlers' filters with LevelFilter, so that while requests are active their output
 * is judged against the original logger levels.
 */
public class NorvoVanJulHandler extends Handler {

    private static final Logger logger = Logger.getLogger(NorvoVanJulHandler.class.getName());

    private String handlerName;

    private boolean ignoreOwnNamespace = true;

    // Each logger may have mapped LoggerState
    private Map<Logger, LoggerState> loggerStates = new WeakHashMap<>();

    // Counter of active requests
    private LevelCounter requestCounter = new LevelCounter();

    private boolean attachEnabled = true;

    // Track the attached loggers
    private List<Logger> attachedLoggers = new ArrayList<Logger>();

    private static boolean debug = false;

    /**
     * Writes to standard output rather than through java.util.logging, so debug text never reaches
     * this handler again.
     */
    private static void printDebug(String message) {
        System.out.println(message);
    }

    // Events from the connector's own namespace are ignored by default
    private static boolean isOwnNamespace(LogRecord event) {
        String name = event.getLoggerName();
        // Because of the trailing dot, a logger named exactly com.norvovan.connector does not
        // count as own namespace.
        return name != null && name.startsWith("com.norvovan.connector.");
    }

    /**
     * A larger intValue means more severe, and equal levels count as higher. WARNING (900) against
     * INFO (800) gives true, and INFO against INFO also gives true.
     */
    public static boolean isHigherPriority(Level level1, Level level2) {
        return level1.intValue() >= level2.intValue();
    }

    public NorvoVanJulHandler() {
        handlerName = "NorvoVan-" + System.currentTimeMillis();
        if (debug) {
            printDebug("Instantiated NorvoVanHandler for JUL: " + handlerName);
        }
    }

    /**
     * @see Handler#isLoggable(java.util.logging.LogRecord)
     */
    @Override
    public boolean isLoggable(LogRecord event) {
        if (debug) {
            printDebug("Filtering event: " + event.getLoggerName() + " " + event.getLevel() + " " + event.getMessage());
        }

        // Connector's own namespace is excluded as potential source of recursive loops.
        if (ignoreOwnNamespace && isOwnNamespace(event)) {
            if (debug) {
                printDebug("*** Deny event as belongs to own namespace: " + event.getLoggerName());
            }
            return false;
        }

        // Without an active action log nothing is loggable, whatever level was requested.
        ActionLog actionLog = NorvoVanContextHolder.peekActionLog();
        if (actionLog == null) {
            // There is no on-going request for log. Reject logging.
            return false;
        }

        // Lookup requested log level in the current action log
        Level requestedLevel = (Level) actionLog.getAttribute("JulLevel");

        // Override logging default settings if requested by a client request.
        if (requestedLevel != null) {
            if (debug) {
                printDebug("Requested level " + requestedLevel);
            }
            // Is the event's level higher than the requested one?
            if (isHigherPriority(event.getLevel(), requestedLevel)) {
                if (debug) {
                    printDebug("Event has " + event.getLevel() + " priority. Logging event.");
                }
                return true;
            } else {
                if (debug) {
                    printDebug("It's of lower priority. Deny logging.");
                }
                return false;
            }
        } else {
            if (debug) {
                printDebug("LD: Decide using default config for " + event.getLoggerName() + " at " + event.getLevel());
            }
            // When no level was requested, the handler's own level and filter decide.
            return super.isLoggable(event);
        }
    }

    /**
     * This method evaluates if the event that we're wrapping is supposed to be
     * logged by original source (.neutral). If we can't find loggers level in
     * java.util.logging configuration - return supplied .neutral result.
     *
     * @param event
     * @param neutral
     * @return <code>neutral</code> if the event passes the original level of
     *         its logger, <code>false</code> otherwise.
     */
    boolean resolveDecision(LogRecord event, boolean neutral) {

        // Walks from the record's logger up through its parents. The first logger with an
        // explicitly set level decides, and if none has one the neutral answer stands.
        for (Logger cat = loggerFor(event); cat != null; cat = cat.getParent()) {

            LoggerState loggerState = getLoggerState(cat);

            if (loggerState != null) {

                if (debug) {
                    printDebug("Found " + loggerState.getLoggerName() + " with level " + loggerState.getDefaultLevel());
                }

                // At or above that logger's original level the neutral decision is kept. Below it
                // the record is denied.
                if (loggerState.compareLevels(event.getLevel(), (Level) loggerState.getDefaultLevel())) {
                    if (debug) {
                        printDebug("NEUTRAL: Event has " + event.getLevel() + " priority. Logging event: "
                                + event.getLoggerName() + " " + event.getMessage());
                    }
                    return neutral;
                } else {
                    if (debug) {
                        printDebug("DENY: Event has " + event.getLevel() + " priority. Reject event: " + event.getLoggerName()
                                + " " + event.getMessage());
                    }
                    return false;
                }
            }
        }

        return neutral;
    }

    private Logger loggerFor(LogRecord event) {
        String name = event.getLoggerName();
        if (name == null) {
            // A record without a logger name is resolved through an anonymous logger, whose parent
            // is the root logger.
            return Logger.getAnonymousLogger();
        }
        return Logger.getLogger(name);
    }

    /**
     * loggerStates is a WeakHashMap, which is not thread-safe by itself, so every access happens
     * under its lock. The weak keys let loggers that are no longer used be collected.
     */
    private LoggerState getLoggerState(Logger logger) {
        synchronized (loggerStates) {
            LoggerState ls = loggerStates.get(logger);
            // Only loggers with a level of their own get a state. It is created once from the
            // level at that moment and reused afterwards.
            if (ls == null) {
                Level level = logger.getLevel();
                if (level != null) {
                    ls = new LoggerState(logger);
                    loggerStates.put(logger, ls);
                }
            }
            return ls;
        }
    }

    public synchronized void startLevelOverride(Level minLevel) {

        // The counter moves even when no level is given or attaching is disabled, so each
        // startLevelOverride must be paired with exactly one stopLevelOverride. Incrementing
        // before levels change, and decrementing only after they are restored, keeps LevelFilter
        // guarding other handlers the whole time.
        requestCounter.increment();

        if (attachEnabled && minLevel != null) {
            // Apply log level to all attached loggers
            Iterator<Logger> i = attachedLoggers.iterator();
            while (i.hasNext()) {
                Logger logger = i.next();
                LoggerState ls = getLoggerState(logger);
                if (ls != null) {
                    // close must later receive the same minLevel that is passed to open here.
                    ls.open(minLevel);
                }
            }
        }
    }

    public synchronized void stopLevelOverride(Level minLevel) {

        if (attachEnabled && minLevel != null) {
            // Apply log level to all attached loggers
            Iterator<Logger> i = attachedLoggers.iterator();
            while (i.hasNext()) {
                Logger logger = i.next();

                LoggerState ls = getLoggerState(logger);
                if (ls != null) {
                    ls.close(minLevel);
                }
            }
        }

        requestCounter.decrement();
    }

    @Override
    public void close() throws SecurityException {
        // Nothing to do
    }

    @Override
    public void flush() {
        // Nothing to do
    }

    @Override
    public void publish(LogRecord event) {
        if (debug) {
            printDebug("LD filter received event: " + event.getLoggerName() + " " + event.getLevel() + " " + event.getMessage());
        }

        ActionLog actionLog = NorvoVanContextHolder.peekActionLog();
        // Handler.publish is not preceded by an isLoggable check from the logger, so the filtering
        // is done here.
        if (actionLog == null || !isLoggable(event)) {
            // There is no on-going request for log. Reject logging.
            return;
        }

        LogSink logSink = actionLog.getLogSink();
        if (logSink != null) {
            // Without a sink the record is dropped.
            logSink.append(new JulLoggingEvent(event));
        }

    }

    public static synchronized NorvoVanJulHandler install() {

        Logger rootLogger = Logger.getLogger("");
        NorvoVanJulHandler norvoVanHandler = null;

        // Make sure that we have only one handler installed
        List<NorvoVanJulHandler> list = findAppenders(rootLogger);
        // An existing handler is reused. attach runs in both branches, so handlers added to the
        // root logger since the last call also get a LevelFilter.
        if (list.size() == 0) {
            norvoVanHandler = new NorvoVanJulHandler();
            rootLogger.addHandler(norvoVanHandler);

            norvoVanHandler.attach(rootLogger);
        } else {
            if (list.size() > 1) {
                logger
                        .warning("Found more than one NorvoVanAppender instance in Log4j configuration. This is not currently supported. Using the first found appender.");
            }

            norvoVanHandler = list.get(0);
            norvoVanHandler.attach(rootLogger);
        }

        return norvoVanHandler;
    }

    /**
     * Install a <code>LevelFilter</code> on all the handlers of
     * <code>logger</code> except NorvoVan's own handlers and handlers that
     * already have the filter installed.
     *
     * @param logger
     * @return <code>true</code> if at least one <code>LevelFilter</code> was
     *         installed.
     */
    private synchronized boolean attach(Logger logger) {

        boolean attached = false;

        if (attachEnabled) {
            Handler[] handlers = logger.getHandlers();

            try {
                if (handlers != null) {

                    for (int i = 0; i < handlers.length; i++) {

                        // Skipping own handlers and handlers that are already wrapped makes
                        // repeated attach calls harmless.
                        if (handlers[i] instanceof NorvoVanJulHandler) {
                            // Don't attach to itself.
                            continue;
                        } else {
                            // Skip if the filter is already installed.
                            Filter headFilter = handlers[i].getFilter();
                            if (headFilter instanceof LevelFilter) {
                                continue;
                            }

                            // A logger without an explicit level gets no filter and is not
                            // recorded as attached.
                            if (installLevelFilter(handlers[i], logger.getLevel())) {
                                attached = true;
                            }
                        }
                    }
                }

                // The logger is recorded only when a filter was newly installed, so repeated
                // install calls do not list the root logger twice.
                if (attached) {
                    attachedLoggers.add(logger);
                    if (NorvoVanJulHandler.logger.isLoggable(Level.FINER)) {
                        NorvoVanJulHandler.logger.finer("Attached NorvoVan to logger " + logger.getName());
                    }
                }
            } catch (SecurityException se) {
                // This can happen when application is running within restrictive security manager.
                NorvoVanJulHandler.logger.log(Level.WARNING, "Not possible to set log filter due to security exception. "
                        + "Change of logging level via NorvoVan will be disabled for java.util.logging.", se);

                // After one SecurityException, attaching stays off for this handler. Level
                // overrides are then skipped, but the request counter still moves.
                attachEnabled = false;
            }

        }

        return attached;
    }

    private boolean installLevelFilter(Handler appender, Level originalLevel) {

        if (originalLevel == null) {
            // Ignore the case when original level was not set.
            return false;
        } else {
            // The check and the set happen under the handler's lock, so two concurrent installs
            // cannot wrap the same handler twice. The previous filter becomes next, which keeps
            // the existing chain intact.
            synchronized (appender) {
                Filter headFilter = appender.getFilter();
                if (headFilter instanceof LevelFilter) {
                    // Filter is already installed.
                    logger.finer("Level filter is already installed for " + appender);
                    return false;
                } else {
                    appender.setFilter(new LevelFilter(originalLevel, headFilter));
                    if (logger.isLoggable(Level.FINER)) {
                        logger.finer("Installed level filter for " + appender + " with level " + originalLevel);
                    }
                    return true;
                }
            }
        }

    }

    private static List<NorvoVanJulHandler> findAppenders(Logger logger) {
        List<NorvoVanJulHandler> appenders = new ArrayList<NorvoVanJulHandler>();
        Handler[] handlers = logger.getHandlers();
        if (handlers != null) {
            for (int i = 0; i < handlers.length; i++) {
                // The same handler instance registered twice is counted only once.
                if (handlers[i] instanceof NorvoVanJulHandler && !appenders.contains(handlers[i])) {
                    if (debug) {
                        printDebug("Found NorvoVanAppender " + handlers[i] + " attached to logger " + logger.getName());
                    }
                    appenders.add((NorvoVanJulHandler) handlers[i]);
                }
            }
        }
        return appenders;
    }

    /**
     * Detach this handler from all the loggers where it has been attached.
     */
    public synchronized void detach() {
        // Copy the list first as detaching modifies the original
        List<Logger> cp = new ArrayList<Logger>();
        cp.addAll(attachedLoggers);
        Iterator<Logger> i = cp.iterator();
        while (i.hasNext()) {
            detachFrom(i.next());
        }

        logger.info("Detached NorvoVanHandler for JUL.");
    }

    private void detachFrom(Logger logger) {

        logger.removeHandler(this);

        Handler[] handlers = logger.getHandlers();
        if (handlers != null) {

            for (int i = 0; i < handlers.length; i++) {

                if (handlers[i] instanceof NorvoVanJulHandler) {
                    continue;
                } else {
                    boolean detached = false;
                    Filter headFilter = handlers[i].getFilter();
                    // Only a LevelFilter at the head of the chain is unwrapped, restoring the
                    // filter it wrapped.
                    if (headFilter instanceof LevelFilter) {
                        LevelFilter levelFilter = (LevelFilter) headFilter;
                        Filter oldFilter = levelFilter.next;
                        handlers[i].setFilter(oldFilter);
                        detached = true;
                    }

                    if (detached) {
                        attachedLoggers.remove(logger);
                        if (NorvoVanJulHandler.logger.isLoggable(Level.FINER)) {
                            NorvoVanJulHandler.logger.finer("Detached NorvoVan from logger " + logger.getName());
                        }
                    }
                }
            }
        }
    }

    public void setIgnoreOwnNamespace(boolean ignoreOwnNamespace) {
        this.ignoreOwnNamespace = ignoreOwnNamespace;
    }

    /**
     * Filter installed on handlers. While there are active requests it consults
     * the original logger levels; otherwise it delegates to the next filter in
     * the chain.
     */
    class LevelFilter implements Filter {

        Level level;

        Filter next;

        LevelFilter(Level level, Filter next) {
            this.level = level;
            this.next = next;
        }

        /**
         * As an inner class, this filter reads the enclosing handler's requestCounter and
         * ignoreOwnNamespace, so it follows that handler's state.
         */
        public boolean isLoggable(LogRecord event) {

            if (debug) {
                printDebug("*** EventLevelFilter.decide for logger: " + event.getLoggerName());
            }

            // Connector's own namespace is excluded as potential source of recursive loops.
            if (ignoreOwnNamespace && isOwnNamespace(event)) {
                if (debug) {
                    printDebug("*** Deny event as belongs to own logger namespace: " + event.getLoggerName());
                }
                return false;
            }

            if (requestCounter.getCount() > 0) {
                // There are active requests. Consult the original log level
                // against current event.
                if (debug) {
                    printDebug("*** There are active LD requests. Lookup original level for " + event.getLoggerName() + " at "
                            + event.getLevel());
                }
                // A missing next filter counts as accept. That answer is kept only if the original
                // logger level also allows the record.
                return resolveDecision(event, next != null ? next.isLoggable(event) : true);
            } else {
                // There is no active LD log requests so we can just accept the decision
                // of previous filter in the chain;
                if (next != null) {
                    return next.isLoggable(event);
                } else {
                    return true;
                }
            }
        }

    }

    static class LoggerState extends BaseLoggerState {

        public LoggerState(Logger logger) {
            super(logger, logger.getLevel(), logger.getName());
        }

        public boolean compareLevels(Level level1, Level level2) {
            return isHigherPriority(level1, level2);
        }

        public void applyLevel(Logger logger, Level level) {
            logger.setLevel(level);
        }

        @Override
        public boolean isHigher(Object first, Object second) {
            // BaseLoggerState works with Object. These adapters require a Level and a Logger and
            // throw ClassCastException on anything else.
            return compareLevels((Level) first, (Level) second);
        }

        @Override
        public void applyValue(Object logger, Object level) {
            applyLevel((Logger) logger, (Level) level);
        }
    }

}
