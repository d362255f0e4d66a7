package com.norvovan.connector;

/**
 * Shared storage for buckets (data collected by a single action).
 */
public interface ActionLogStore
{
    /**
     * Logs are keyed by their getId value.
     */
    ActionLog createActionLog();

    /**
     * Unlike releaseActionLog, this lookup is not described as removing the reference.
     */
    ActionLog getActionLog(String id);


    /**
     * Removes the reference to a bucket and returns it to the caller.
     */
    ActionLog releaseActionLog(String id);


    void destroy();
    
}
