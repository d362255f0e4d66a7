/*
 * Collects LoggingEvents for one action in memory. append stamps each event with its offset from
 * the sink's start time and tracks the most severe event at ERROR level or above. Once close runs,
 * further appends are ignored and getEvents starts returning the collected list. toJSON serializes
 * the events with short keys, and two hooks let subclasses react to each event and to closing.
 */
package com.norvovan.connector.impl;

import com.norvovan.connector.LogSink;
import com.norvovan.connector.LoggingEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Default implementation that keeps events in memory
 */
public class DefaultLogSink implements LogSink, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Threshold compared with getLevelAsInt; an event below this value never becomes the most
     * severe event.
     */
    private static final int errorLevel = LoggingEvent.LogLevel.ERROR.ordinal();

    private List<LoggingEvent> events = new ArrayList();
    private LoggingEvent mostSevereEvent;

    private long startTime = System.currentTimeMillis();
    /**
     * Volatile because getLastUpdatedTime reads it without the lock from idle checks running on
     * other threads.
     */
    private volatile long lastUpdatedTime = System.currentTimeMillis();
    private boolean closed = false;

    public DefaultLogSink() {
    }

    public void append(LoggingEvent event) {
        synchronized (this) {
            // After close, new events are dropped without error.
            if (closed) {
                return; // log already collected
            }
            lastUpdatedTime = System.currentTimeMillis();
            // The offset is in milliseconds since the sink was created, cast to int; an event 1500
            // ms after start gets 1500.
            event.setOffsetTime((int) (lastUpdatedTime - startTime));
            events.add(event);
            if (isMoreSevere(mostSevereEvent, event)) {
                mostSevereEvent = event;
            }
        }
        // Runs outside the lock, as the inline note says, so the hook can log into this same sink
        // without holding its monitor.
        onEventReceived(event); // outside the lock: the hook may call a service that logs into this sink
    }

    protected void onEventReceived(LoggingEvent event) {};

    /**
     * @param current -- most severe event so far
     * @param candidate -- event to check whether it is more severe than 'current'
     * @return true if 'candidate' is more severe than 'current'
     */
    protected boolean isMoreSevere(LoggingEvent current, LoggingEvent candidate) {
        // Worked cases: an ERROR event with no current event returns true; a higher level than
        // current returns true; at an equal or lower level it returns true only when the candidate
        // has a throwable and current does not; anything below ERROR returns false.
        int candidateLevel = candidate.getLevelAsInt();
        if (candidateLevel < errorLevel) {
            return false;
        }
        if (current == null) {
            return true;
        }
        int currLevel = current.getLevelAsInt();
        if (candidateLevel > currLevel) {
            return true;
        }
        if (!current.hasThrowable() && candidate.hasThrowable()) {
            return true;
        }
        return false;
    }

    /**
     * @return an empty list until the sink is closed
     */
    public synchronized List<LoggingEvent> getEvents() {
        // Callers see no events until the sink is closed, and after that they get a read-only view
        // of the live list.
        if (!closed) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(events);
    }

    public synchronized LoggingEvent getMostSevereEvent() {
        return mostSevereEvent;
    }

    public synchronized int size() {
        return events.size();
    }

    protected synchronized void close() {
        closed = true;
        onLogSinkClosed();
        // Wakes any thread waiting on this sink's monitor.
        notifyAll();
    }

    protected void onLogSinkClosed() {};

    public synchronized boolean isClosed() {
        return closed;
    }

    public String getFormat() {
        return "java/log4j";
    }

    public long getStartTime() {
        return startTime;
    }

    public long getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    public synchronized String toJSON() {
        JSONArray jevents = new JSONArray();
        // Serializes every stored event whether or not the sink is closed; the lock keeps append
        // from changing the list mid-iteration.
        Iterator<LoggingEvent> i = events.iterator();
        while (i.hasNext()) {
            LoggingEvent e = i.next();
            JSONObject obj = new JSONObject();
            // Keys are o for offset, n for logger name, l for level, e for throwable lines (only
            // when present) and m for message.
            obj.put("o", e.getOffsetTime());
            obj.put("n", e.getLoggerName());
            obj.put("l", e.getLevelAsInt());
            String[] rep = e.getThrowableStrRep();
            if (rep != null) {
                JSONArray repa = new JSONArray();
                for (int r = 0; r < rep.length; r++) {
                    repa.add(rep[r]);
                }
                obj.put("e", repa);
            }
            String message = e.getMessage();
            // A message longer than 10000 chars is cut to 9997 chars plus "...", giving exactly
            // 10000.
            if (message != null && message.length() > 10000) {
                message = message.substring(0, 9997) + "...";
            }
            obj.put("m", message);

            jevents.add(obj);
        }
        JSONObject json = new JSONObject();
        json.put("startTime", getStartTime());
        json.put("format", getFormat());
        json.put("events", jevents);

        return json.toString();
    }
}
