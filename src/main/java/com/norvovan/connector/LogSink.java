package com.norvovan.connector;

/**
 * Container of the log entries (or {@link LoggingEvent}s) produced during processing of
 * an individual action.
 *
 * This interface also describes how the log is serialized to return it to the diagnostic client.
 */
public interface LogSink
{

    /**
     * @see #getMostSevereEvent
     */
    void append(LoggingEvent event);

    /**
     * Returns the most severe event appended to this sink. Used to build
     * concise representations of logs.
     */
    LoggingEvent getMostSevereEvent();

    /**
     * Start time of the action's log. Offset times of events are measured from it.
     */
    long getStartTime();

    /**
     * AllowMonitoring sends this JSON as the response body, and Collect stores it as the error's
     * application log.
     */
    String toJSON();

}
