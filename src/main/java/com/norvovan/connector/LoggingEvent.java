package com.norvovan.connector;

import java.io.Serializable;

/**
 * Representation of a single event in the log of an action as it happens.
 * Implemented by an adapter for access to a specific log framework.
 */
public interface LoggingEvent
    extends Serializable
{
    /**
     * AllowMonitoring compares getLevelAsInt with these ordinals, so the order TRACE to FATAL
     * matters. WARN has ordinal 3.
     */
    enum LogLevel {
        TRACE,
        DEBUG,
        INFO,
        WARN,
        ERROR,
        FATAL
    }


    String getNode();

    String getThreadName();

    String getLoggerName();

    /**
     * Get the timestamp of this logging event.
     *
     * @return this event's timestamp.
     */
    long getTimeStamp();

    /**
     * Get the level.
     *
     * @return level.
     */
    String getLevel();

    /**
     * Compared with LogLevel ordinals, so it must use the same numbering.
     */
    int getLevelAsInt();

    /**
     * Message string.
     *
     * @return message.
     */
    String getMessage();


    boolean hasThrowable();

    String[] getThrowableStrRep();


    /**
     * Set the number of milliseconds from the start.
     */
    void setOffsetTime(int start);

    /**
     * Get the number of milliseconds from the start.
     */
    int getOffsetTime();
}
