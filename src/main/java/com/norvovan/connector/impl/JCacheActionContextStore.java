/*
 * ActionLogStore that keeps each CachingActionLog in a local map and also hands it a shared JCache
 * Cache. releaseActionLog first looks in the local map and waits for that log to close. Otherwise
 * it polls the cache every 200 ms while the entry there is the one-byte open marker, then returns
 * whatever the cache holds.
 */
package com.norvovan.connector.impl;

import com.norvovan.connector.ActionLog;
import com.norvovan.connector.ActionLogStore;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cache.Cache;
import javax.cache.CacheException;
import javax.cache.CacheFactory;
import javax.cache.CacheManager;

import norvovan.repackaged.CachingActionLog;

public class JCacheActionContextStore implements ActionLogStore
{
    private static final Logger log = Logger.getLogger(SimpleActionLogStore.class.getName());
    protected static byte MARK_SINK_OPEN = Byte.MAX_VALUE;
    /**
     * The marker is a single byte of Byte.MAX_VALUE; isOpenMarker matches only a one-element byte
     * array holding that value.
     */
    public static byte[] SINK_IS_OPEN_MARK = new byte[]{MARK_SINK_OPEN};

    protected HashMap<String,CachingActionLog> logs = new HashMap();
    protected Cache cache;

    public JCacheActionContextStore() {
        // Cache setup runs in the constructor, so a CacheException aborts construction wrapped in
        // a RuntimeException.
        initCache();
    }

    protected void initCache()
    {
        CacheFactory cacheFactory = null;
        try
        {
            cacheFactory = CacheManager.getInstance().getCacheFactory();
            this.cache = cacheFactory.createCache(getCacheInitProperties());
            log.fine("Initialized cache " + this.cache);
        }
        catch (CacheException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Empty by default; subclasses override it to pass settings to createCache.
     */
    protected Map getCacheInitProperties() {
        return Collections.emptyMap();
    }

    public synchronized ActionLog createActionLog() {
        CachingActionLog actionLog = new CachingActionLog(cache);
        // Registered under its own id so getActionLog and releaseActionLog on this instance can
        // find it.
        logs.put(actionLog.getId(), actionLog);
        return actionLog;
    }

    public synchronized ActionLog getActionLog(String reqId) {
        return logs.get(reqId);
    }

    public ActionLog releaseActionLog(String reqId) {
        CachingActionLog actionLog;
        synchronized (this) {
            // Removal happens under the lock, but the wait below does not, so other requests are
            // not blocked meanwhile.
            actionLog = logs.remove(reqId);
        }
        if (actionLog != null) {
            // Wait until the log is closed, closing it once it has been idle for 60 seconds.
            actionLog.closeGracefully(60000);

            if (log.isLoggable(Level.FINER)) {
                log.finer("Found log sink " + reqId + " in the local store.");
            }
            return actionLog;
        }

        // Poll the cache while the entry is still the open-sink marker.
        Object o;
        // The loop ends when the entry is absent, which returns null, or holds anything other than
        // the marker; an interrupt restores the flag and returns null.
        while(isOpenMarker(o = cache.get(reqId)))
        {
            try {
                Thread.sleep(200);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return (ActionLog) o;
    }

    private boolean isOpenMarker(Object o)
    {
        if (o instanceof byte[]) {
            byte[] bytes = (byte[])o;
            if (bytes.length == 1 && bytes[0] == MARK_SINK_OPEN) {
                return true;
            }
        }
        return false;
    }

    public void destroy()
    {
    }
}
