/*
 * Adapts a java.util.logging LogRecord to the connector's LoggingEvent interface. Most getters
 * read from the wrapped record on each call. Only the throwable's string form is cached, and that
 * cache is transient, so it is rebuilt after deserialization. offsetTime is plain state that the
 * caller sets and reads.
 */
package norvovan.repackaged;

import com.norvovan.connector.LoggingEvent;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public class JulLoggingEvent implements LoggingEvent {

    private static final long serialVersionUID = 1L;

    private LogRecord record;

    private int offsetTime;
    private transient String[] throwableStrings;

    protected JulLoggingEvent(LogRecord record) {
        // A null record is rejected here, so every getter can dereference it.
        if (record == null) {
            throw new IllegalArgumentException("Event argument can not be null.");
        }
        this.record = record;
    }

    public String getLevel() {
        return record.getLevel().toString();
    }

    /**
     * Maps JUL's numeric levels onto the connector's enum and returns its ordinal. Values of 1100
     * and above become FATAL and SEVERE (1000) becomes ERROR. For example, INFO (800) becomes
     * INFO, FINE (500) becomes DEBUG and FINEST (300) becomes TRACE.
     */
    public int getLevelAsInt() {
        int levelValue = record.getLevel().intValue();
        if (levelValue >= 1100) {
            return LoggingEvent.LogLevel.FATAL.ordinal();
        } else if (levelValue >= Level.SEVERE.intValue()) {
            return LoggingEvent.LogLevel.ERROR.ordinal();
        } else if (levelValue >= Level.WARNING.intValue()) {
            return LoggingEvent.LogLevel.WARN.ordinal();
        } else if (levelValue >= Level.CONFIG.intValue()) {
            return LoggingEvent.LogLevel.INFO.ordinal();
        } else if (levelValue >= Level.FINER.intValue()) {
            return LoggingEvent.LogLevel.DEBUG.ordinal();
        } else {
            return LoggingEvent.LogLevel.TRACE.ordinal();
        }
    }

    public String getLoggerName() {
        return record.getLoggerName();
    }

    public String getMessage() {
        // Formats the message on every call. SimpleFormatter.formatMessage applies resource-bundle
        // localization and parameter substitution.
        return new SimpleFormatter().formatMessage(record);
    }

    public String getNode() {
        return null;
    }

    public String getThreadName() {
        // LogRecord holds only a numeric thread ID, so that number as text is returned in place of
        // a thread name.
        return String.valueOf(record.getThreadID());
    }

    public boolean hasThrowable() {
        // Also true once the strings are cached, which the cache keeps so even after
        // deserialization drops the record's throwable.
        return this.throwableStrings != null || record.getThrown() != null;
    }

    /**
     * Synchronized so the string array is built once and shared by concurrent callers.
     */
    public synchronized String[] getThrowableStrRep() {
        if (throwableStrings == null) {
            throwableStrings = ThrowableUtil.toStringArray(record.getThrown());
        }
        return throwableStrings;
    }

    public void setOffsetTime(int offset) {
        offsetTime = offset;
    }

    public int getOffsetTime() {
        return offsetTime;
    }

    public long getTimeStamp() {
        return record.getMillis();
    }
}
