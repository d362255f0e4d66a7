/*
 * Action log that writes a marker under its id into a JCache when the first event reaches its
 * sink, and stores itself under the same id when closed, but only while monitored by a client.
 * With no cache, for example after deserialization or through the no-argument constructor, both
 * writes are skipped.
 */
package norvovan.repackaged;

import com.norvovan.connector.LoggingEvent;
import com.norvovan.connector.impl.DefaultActionLog;
import com.norvovan.connector.impl.DefaultLogSink;
import com.norvovan.connector.impl.JCacheActionContextStore;

import javax.cache.Cache;

@SuppressWarnings("rawtypes")
public class CachingActionLog extends DefaultActionLog {

    private static final long serialVersionUID = 2L;
    /**
     * Transient, so a deserialized instance has a null cache and never writes to it.
     */
    private transient Cache cache;
    long eventCount = 0;

    public CachingActionLog(Cache cache) {
        this.cache = cache;
    }

    public CachingActionLog() {
    }

    @Override
    protected DefaultLogSink createLogSink() {
        return new DefaultLogSink() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void onEventReceived(LoggingEvent event) {
                // The post-increment makes the first event see 0, so the open marker is put
                // exactly once however many events follow.
                if (CachingActionLog.this.eventCount++ == 0 && CachingActionLog.this.cache != null) {
                    CachingActionLog.this.cache.put(CachingActionLog.this.getId(), JCacheActionContextStore.SINK_IS_OPEN_MARK);
                }
            }
        };
    }

    @Override
    protected void onActionLogClosed() {
        if (cache != null && isMonitoredByClient()) {
            cache.put(getId(), this);
        }
    }
}
