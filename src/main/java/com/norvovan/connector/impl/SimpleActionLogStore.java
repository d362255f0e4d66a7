/*
 * In-memory ActionLogStore keyed by request id. The constructor starts a CacheCleaner thread that
 * every 15 s removes logs idle for more than 30 s. releaseActionLog removes a log and blocks until
 * it closes or has been idle for 60 s. destroy stops the cleaner thread.
 */
package com.norvovan.connector.impl;

import com.norvovan.connector.ActionLog;
import com.norvovan.connector.ActionLogStore;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SimpleActionLogStore implements ActionLogStore
{
    private static final Logger log = Logger.getLogger(SimpleActionLogStore.class.getName());
    
    /**
     * Guarded by this store's monitor; the cleaner locks SimpleActionLogStore.this before changing
     * it.
     */
    HashMap<String,DefaultActionLog> logs = new HashMap<String,DefaultActionLog>();

    private CacheCleaner cleaner;
    /**
     * maxAge and cleanInterval are both in milliseconds.
     */
    private int maxAge = 1000 * 30;
    private int cleanInterval = 1000 * 15;
    public SimpleActionLogStore() {
        // Each store instance starts its own cleaner thread, which keeps running until destroy
        // calls stop.
        cleaner = new CacheCleaner();
        (new Thread(cleaner)).start();
    }

    public synchronized ActionLog createActionLog() {
        DefaultActionLog actionLog = new DefaultActionLog();
        logs.put(actionLog.getId(), actionLog);
        return actionLog;
    }

    public synchronized ActionLog getActionLog(String reqId) {
        return logs.get(reqId);
    }

    public ActionLog releaseActionLog(String reqId) {
        DefaultActionLog actionLog;
        synchronized (this) {
            actionLog = logs.remove(reqId);
        }
        // The result is null when the id is unknown, already released or already purged by the
        // cleaner.
        if (actionLog != null) {
            // Wait until the log is closed, closing it once it has been idle for 60 seconds.
            actionLog.closeGracefully(60000);
        }
        return actionLog;
    }

    public void destroy() {
        cleaner.stop();
    }

    class CacheCleaner implements Runnable {

        boolean stopped = false;

        private CacheCleaner() {
        }

        /**
         * run holds the cleaner's monitor, but wait releases it so stop can acquire it and notify.
         * After stop, one more purge runs before the loop sees stopped and exits.
         */
        public synchronized void run() {
            while (!stopped) {

                try {
                    // An InterruptedException is ignored, so an interrupt only triggers an early
                    // purge.
                    wait(cleanInterval);
                } catch (InterruptedException e) {
                }

                purgeOutdatedLogs();
            }

            log.info("Exited NorvoVan cache cleaner.");
        }

        synchronized void stop() {
            this.stopped = true;
            notifyAll();
        }

        void purgeOutdatedLogs() {
            boolean debug = log.isLoggable(Level.FINER);
            if (debug) {
                log.finer("Purging outdated logs from the cache. Cache size is " + logs.size());
            }
            synchronized (SimpleActionLogStore.this)
            {
                int deleted = 0;
                Iterator<Map.Entry<String,DefaultActionLog>> i = logs.entrySet().iterator();
                while (i.hasNext()) {
                    Map.Entry<String,DefaultActionLog> entry = i.next();
                    DefaultActionLog actionLog = entry.getValue();
                    // A log last updated at time t is removed once now exceeds t + 30000; removed
                    // logs are dropped from the map without being closed.
                    if (actionLog.getLastUpdatedTime() + maxAge < System.currentTimeMillis()) {
                        i.remove();
                        if (debug) {
                            log.finer("Deleted log sink " + entry.getKey() + " from cache.");
                        }
                        deleted++;
                    }
                }
                if (deleted > 0 && debug) {
                    log.finer("Deleted " + deleted + " outdated log sinks from cache. This should have been deleted when client collects the log.");
                }
            }
        }
    }
    }
