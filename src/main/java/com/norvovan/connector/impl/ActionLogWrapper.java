package com.norvovan.connector.impl;

import com.norvovan.connector.ActionLog;
import com.norvovan.connector.LogSink;

/**
 * Implements a wrapper around the underlying ActionLog implementation.
 * A wrapper can lazily initiate the real implementation, when and if any method of the wrapper is called.
 */
public abstract class ActionLogWrapper implements ActionLog {
    private ActionLog actionLog;
    private boolean closed = false;

    public ActionLogWrapper() {
    }

    /**
     * Override to create the underlying ActionLog instance
     */
    protected ActionLog createActionLog() {
        // The default yields null, which leaves the wrapper inert unless a subclass overrides this
        // or the instance-taking constructor is used.
        return null;
    }

    protected ActionLog getActionLog() {
        // Nothing is created after close. A closed wrapper whose log was never created stays
        // empty: getters return null and setAttribute does nothing.
        if (actionLog == null && !closed) {
            actionLog = createActionLog();
        }
        return actionLog;
    }

    /**
     * The given log is used directly. createActionLog is not called while it is non-null.
     */
    public ActionLogWrapper(ActionLog actionLog) {
        this.actionLog = actionLog;
    }

    public String getId() {
        ActionLog actionLog = getActionLog();
        if (actionLog == null) {
            return null;
        }
        return actionLog.getId();
    }

    public LogSink getLogSink() {
        ActionLog actionLog = getActionLog();
        if (actionLog == null) {
            return null;
        }
        return actionLog.getLogSink();
    }

    public Object getAttribute(String key) {
        ActionLog actionLog = getActionLog();
        if (actionLog == null) {
            return null;
        }
        return actionLog.getAttribute(key);
    }

    public void setAttribute(String key, Object value) {
        ActionLog actionLog = getActionLog();
        if (actionLog == null) {
            return;
        }
        actionLog.setAttribute(key, value);
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        // The flag is set first so getActionLog cannot create a log after close.
        closed = true;
        // If we already initiated underlying actionLog, let's close it, but if the real ActionLog wasn't used, avoid creating it
        if (actionLog != null) {
            actionLog.close();
        }
    }
}
