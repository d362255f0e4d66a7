/*
 * Hooks into Log4j 1.2 in two places: as an appender on the root logger that copies events into
 * the log sink of the current action log, and as a filter at the head of the other appenders.
 * getInstance records each logger's configured level and installs both pieces once.
 * startLevelOverride and stopLevelOverride bracket a request, counting it and passing the
 * requested level to each recorded logger state. While that count is above zero, LevelFilter keeps
 * the application's own appenders to events that pass the original levels. shutdown undoes all of
 * this.
 */
package norvovan.repackaged;

import com.norvovan.connector.ActionLog;
import com.norvovan.connector.LogSink;
import com.norvovan.connector.NorvoVanContextHolder;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Log4j 1.2 counterpart of {@link NorvoVanJulHandler}: collects events into the
 * log sink of the current action log and lowers logger levels while monitored
 * requests run.
 */
public class Log4jController extends AppenderSkeleton {

    /**
     * Single shared instance, guarded by the class lock in getInstance and shutdown.
     */
    private static Log4jController instance;

    /**
     * When true, events from loggers under com.norvovan.connector. are not collected.
     */
    private boolean denyConnectorMessages = false;

    // Loggers with a configured level at install time, with their original level
    private Map<Category, LoggerState<Level, Logger>> loggerStates = new ConcurrentHashMap<>();

    // Counter of active requests
    private LevelCounter requestCounter = new LevelCounter();

    public static synchronized Log4jController getInstance() {
        if (instance == null) {
            instance = new Log4jController();
            instance.setName("NorvoVan-" + System.currentTimeMillis());
            for (Logger logger : currentLoggers()) {
                // Only loggers with an explicitly set level are tracked; the others inherit, and
                // isEnabledByDefault reaches them by walking parents.
                if (logger.getLevel() != null) {
                    instance.loggerStates.put(logger, new LoggerState<Level, Logger>(logger, logger.getLevel(), logger.getName()) {
                        public boolean isLevelIncluded(Level levelA, Level levelB) {
                            return levelA.isGreaterOrEqual(levelB);
                        }

                        public void setLoggerLevel(Logger logger, Level level) {
                            logger.setLevel(level);
                        }
                    });
                }
                Enumeration<?> appenders = logger.getAllAppenders();
                while (appenders.hasMoreElements()) {
                    Appender appender = (Appender) appenders.nextElement();
                    // Skips this appender itself and any appender already headed by a LevelFilter,
                    // so repeated installs do not stack filters.
                    if (!(appender instanceof Log4jController || appender.getFilter() instanceof LevelFilter)) {
                        Filter filter = instance.new LevelFilter();
                        // The new filter takes the old chain as its next, so events it leaves
                        // NEUTRAL still reach the application's filters.
                        filter.setNext(appender.getFilter());
                        setHeadFilter(appender, filter);
                    }
                }
            }
            Logger.getRootLogger().addAppender(instance);
        }
        return instance;
    }

    private static List<Logger> currentLoggers() {
        List<Logger> loggers = new ArrayList<>();
        loggers.add(Logger.getRootLogger());
        Enumeration<?> e = LogManager.getCurrentLoggers();
        while (e.hasMoreElements()) {
            loggers.add((Logger) e.nextElement());
        }
        return loggers;
    }

    private static void setHeadFilter(Appender appender, Filter head) {
        synchronized (appender) {
            // Filters are added at the tail only, so the chain is cleared and re-added from the
            // new head, whose next links already hold the old filters.
            appender.clearFilters();
            for (Filter f = head; f != null; f = f.getNext()) {
                appender.addFilter(f);
            }
        }
    }

    public void setDenyConnectorMessages(boolean denyConnectorMessages) {
        this.denyConnectorMessages = denyConnectorMessages;
    }

    /**
     * @return whether the event passes the original level of its logger.
     */
    private boolean isEnabledByDefault(LoggingEvent event) {
        // Walks from the event's logger up its parents. A tracked logger answers with its recorded
        // level, because its live level may be lowered during an override. The first level found
        // decides; with none anywhere, the event passes.
        for (Category c = event.getLogger(); c != null; c = c.getParent()) {
            LoggerState<Level, Logger> state = loggerStates.get(c);
            Level level = state != null ? state.getDefaultLevel() : c.getLevel();
            if (level != null) {
                return event.getLevel().isGreaterOrEqual(level);
            }
        }
        return true;
    }

    @Override
    protected void append(LoggingEvent event) {
        ActionLog actionLog = NorvoVanContextHolder.peekActionLog();
        if (actionLog == null || denyConnectorMessages && event.getLoggerName().startsWith("com.norvovan.connector.")) {
            return;
        }
        // A level stored on the action log under Log4jLevel takes precedence over the loggers'
        // original levels.
        Level requestedLevel = (Level) actionLog.getAttribute("Log4jLevel");
        LogSink logSink = actionLog.getLogSink();
        if (logSink != null && (requestedLevel != null ? event.getLevel().isGreaterOrEqual(requestedLevel) : isEnabledByDefault(event))) {
            logSink.append(new Log4jEvent(event));
        }
    }

    public void startLevelOverride(Level minLevel) {
        // Counted before levels are opened, so LevelFilter is already denying extra events when
        // loggers go lower.
        requestCounter.increment();
        if (minLevel != null) {
            for (LoggerState<Level, Logger> state : loggerStates.values()) {
                state.open(minLevel);
            }
        }
    }

    public void stopLevelOverride(Level minLevel) {
        if (minLevel != null) {
            for (LoggerState<Level, Logger> state : loggerStates.values()) {
                state.close(minLevel);
            }
        }
        // Decremented only after the levels are closed, mirroring startLevelOverride; the two
        // calls must be paired with the same minLevel.
        requestCounter.decrement();
    }

    /**
     * Detach from the root logger, remove the level filters and restore the
     * original levels.
     */
    public void shutdown() {
        synchronized (Log4jController.class) {
            // Clears the singleton only if it is still this instance, leaving any newer instance
            // alone.
            if (instance == this) {
                instance = null;
            }
        }
        Logger.getRootLogger().removeAppender(this);
        for (Logger logger : currentLoggers()) {
            Enumeration<?> appenders = logger.getAllAppenders();
            while (appenders.hasMoreElements()) {
                Appender appender = (Appender) appenders.nextElement();
                if (appender.getFilter() instanceof LevelFilter) {
                    // Restores the appender's chain to the filters that followed the LevelFilter.
                    setHeadFilter(appender, appender.getFilter().getNext());
                }
            }
        }
        for (Map.Entry<Category, LoggerState<Level, Logger>> e : loggerStates.entrySet()) {
            // Puts back the level each tracked logger had when getInstance recorded it.
            e.getKey().setLevel(e.getValue().getDefaultLevel());
        }
        close();
    }

    public void close() {
        closed = true;
    }

    public boolean requiresLayout() {
        return false;
    }

    /**
     * Installed at the head of the application's appenders. While there are
     * active requests it denies events below the original level of their
     * logger; otherwise it leaves the decision to the next filters.
     */
    class LevelFilter extends Filter {

        public int decide(LoggingEvent event) {
            // With no active requests no override is running, so the filter stays neutral.
            return requestCounter.getCount() > 0 && !isEnabledByDefault(event) ? DENY : NEUTRAL;
        }
    }
}
