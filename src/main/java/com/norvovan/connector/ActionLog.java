package com.norvovan.connector;

/**
 * Represents the log produced during the execution of a single action.
 */
public interface ActionLog
{
    /**
     * This id is the bucket name returned to the client as "bucket" and sent back under the getlog
     * parameter.
     */
    String getId();

    /**
     * May be null. Callers check it before they serialize the log.
     */
    LogSink getLogSink();


    boolean isClosed();

    /**
     * Closes this log.
     */
    void close();

    /**
     * Modify the flag indicating that this action is being monitored by a client and its logs must be collected.
     */
    void setMonitoredByClient(boolean monitored);

    /**
     * Check whether the <b>flag</b> indicating that this action is/was being monitored by a client is set.
     */
    boolean isMonitoredByClient();


    /**
     * Attach an object to the container of all log entries during the execution of the action.
     */
    void setAttribute(String name, Object o);

    /**
     * Retrieve an object attached to the container
     * using {@link #setAttribute(String, Object)} or any other way.
     */
    Object getAttribute(String name);
}
