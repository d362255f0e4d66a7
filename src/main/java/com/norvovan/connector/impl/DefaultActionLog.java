/*
 * Holds one request's log: a DefaultLogSink for events, a lazily created UUID id, and per-request
 * attributes. close marks the log closed, closes the sink and wakes any thread blocked in
 * closeGracefully. closeGracefully waits until some thread calls close or until the sink has been
 * idle longer than the timeout.
 */
package com.norvovan.connector.impl;

import com.norvovan.connector.ActionLog;
import com.norvovan.connector.LogSink;

import java.io.Serializable;
import java.util.HashMap;
import java.util.UUID;

public class DefaultActionLog implements ActionLog, Serializable {
    private static final long serialVersionUID = 1L;

    private boolean closed = false;
    private String id;

    private DefaultLogSink logSink;
    private boolean monitoredByClient = false;

    /**
     * Transient, so attributes are not serialized; readObject rebuilds an empty map, and
     * attributes set before serialization are gone afterwards.
     */
    private transient HashMap<String, Object> attributes = new HashMap(10);

    public DefaultActionLog() {
        logSink = createLogSink();
    }

    protected DefaultLogSink createLogSink() {
        return new DefaultLogSink();
    }

    /**
     * @return request id
     */
    public synchronized String getId() {
        // The id is created on first use under the lock, so concurrent callers all get the same
        // id.
        if (id == null) {
            id = UUID.randomUUID().toString();
        }
        return id;
    }

    public synchronized void close() {
        closed = true;
        logSink.close();

        onActionLogClosed();

        // Wakes threads parked in closeGracefully's wait so they re-check isClosed and return.
        notifyAll();
    }

    protected void onActionLogClosed() {}

    public synchronized boolean isClosed() {
        return closed;
    }

    protected synchronized void closeGracefully(int timeout) {
        while (!isClosed()) {
            // Self-closes once no event has arrived for longer than timeout ms; with a timeout of
            // 60000, a last event 61 s ago closes the log on the next pass.
            if (System.currentTimeMillis() - getLastUpdatedTime() > timeout) {
                close();
                continue;
            }
            try {
                // wait releases the monitor, so close from another thread can run; the idle check
                // repeats at least once per second.
                wait(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and closes the log so the loop ends instead of
                // waiting again.
                Thread.currentThread().interrupt();
                close();
            }
        }
    }

    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
        in.defaultReadObject();
        attributes = new HashMap(10);
    }

    public LogSink getLogSink() {
        return logSink;
    }

    public long getLastUpdatedTime() {
        return logSink.getLastUpdatedTime();
    }

    public boolean isMonitoredByClient() {
        return monitoredByClient;
    }

    public void setMonitoredByClient(boolean monitored) {
        this.monitoredByClient = monitored;
    }

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    public void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }
}
