/*
 * Runs the App Engine log store against local memcache, with datastore writes disabled. A log
 * written through one store instance is released through a second instance only once the log is
 * closed. A release that is still waiting must not stop other threads from creating logs, which is
 * also checked against the simple store. The request context reports the disabled capability. Each
 * test gets its own local services from the helper's setUp and tearDown.
 */
package com.norvovan.connector.impl.appengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.appengine.api.capabilities.Capability;
import com.google.appengine.api.capabilities.CapabilityStatus;
import com.google.appengine.tools.development.testing.LocalCapabilitiesServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalMemcacheServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.google.apphosting.api.ApiProxy;
import com.norvovan.connector.ActionLog;
import com.norvovan.connector.ActionLogStore;
import com.norvovan.connector.NorvoVanContextHolder;
import com.norvovan.connector.impl.SimpleActionLogStore;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import norvovan.repackaged.NorvoVanJulHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Two instances of the application share App Engine's (local) memcache. */
public class AppEngineLogSinkStoreTest {
	/**
	 * The disabled datastore-write status is what the request-context test expects to see
	 * reported.
	 */
	private final LocalServiceTestHelper helper = new LocalServiceTestHelper(new LocalMemcacheServiceTestConfig(),
			new LocalCapabilitiesServiceTestConfig().setCapabilityStatus(Capability.DATASTORE_WRITE, CapabilityStatus.DISABLED));

	@Before
	public void setUp() {
		helper.setUp();
	}

	@After
	public void tearDown() {
		helper.tearDown();
	}

	@Test
	public void aLogOpenOnOneInstanceIsReleasedThroughTheOtherOnceClosed() throws Exception {
		AppEngineLogSinkStore one = new AppEngineLogSinkStore();
		AppEngineLogSinkStore other = new AppEngineLogSinkStore();
		ActionLog actionLog = one.createActionLog();
		actionLog.setMonitoredByClient(true);
		// The handler publishes into the action log pushed here. Popping in finally keeps the
		// thread's context clean even if publishing throws.
		NorvoVanContextHolder.pushActionLog(actionLog);
		try {
			NorvoVanJulHandler handler = new NorvoVanJulHandler();
			handler.publish(new LogRecord(Level.INFO, "first line"));
			handler.publish(new LogRecord(Level.SEVERE, "second line"));
		} finally {
			NorvoVanContextHolder.popActionLog();
		}

		// The executor's thread has no App Engine environment of its own, so the test thread's
		// environment is installed there before the store is used.
		ApiProxy.Environment env = ApiProxy.getCurrentEnvironment();
		ExecutorService otherThread = Executors.newSingleThreadExecutor();
		try {
			Future<ActionLog> released = otherThread.submit(() -> {
				ApiProxy.setEnvironmentForCurrentThread(env);
				return other.releaseActionLog(actionLog.getId());
			});
			// The pause gives the other instance time to try. The release must still be pending,
			// because the log is not yet closed.
			Thread.sleep(700);
			assertFalse("waits while the log is marked open", released.isDone());

			// Closing the log lets the pending release finish well within the five-second wait.
			actionLog.close();
			ActionLog got = released.get(5, TimeUnit.SECONDS);
			// The other instance rebuilds the log as a new object. It has the same id and both
			// published lines, the SEVERE one counts as the most severe, and it still accepts
			// attributes.
			assertNotSame(actionLog, got);
			assertEquals(actionLog.getId(), got.getId());
			String json = got.getLogSink().toJSON();
			assertTrue(json, json.contains("first line") && json.contains("second line"));
			assertEquals("second line", got.getLogSink().getMostSevereEvent().getMessage());
			got.setAttribute("JulLevel", Level.FINE);
			assertEquals(Level.FINE, got.getAttribute("JulLevel"));
		} finally {
			otherThread.shutdownNow();
		}
	}

	@Test
	public void releasingAnOpenLogLeavesTheStoreFreeForOtherRequests() throws Exception {
		ExecutorService threads = Executors.newCachedThreadPool();
		try {
			for (ActionLogStore store : new ActionLogStore[] { new SimpleActionLogStore(), new AppEngineLogSinkStore() }) {
				ActionLog open = store.createActionLog();
				// This release blocks on the still-open log in a pool thread.
				Future<ActionLog> released = threads.submit(() -> store.releaseActionLog(open.getId()));
				Thread.sleep(300);
				// While that release waits, creating another log from a different thread must
				// still succeed within two seconds.
				assertNotNull(threads.submit(store::createActionLog).get(2, TimeUnit.SECONDS));
				open.close();
				// Released on the same store that created it, the very same object comes back.
				assertSame(open, released.get(2, TimeUnit.SECONDS));
				store.destroy();
			}
		} finally {
			threads.shutdownNow();
		}
	}

	@Test
	public void theRequestContextNamesACapabilityThatIsNotEnabled() {
		// Only capabilities that are not enabled appear in the map. Memcache is enabled and
		// absent; datastore write is present as DISABLED.
		Map<String, String> ctx = AppEngineHelper.getGaeRequestContext();
		assertEquals(ctx.toString(), "DISABLED", ctx.get(Capability.DATASTORE_WRITE.getName()));
		assertFalse(ctx.toString(), ctx.containsKey(Capability.MEMCACHE.getName()));
	}
}
