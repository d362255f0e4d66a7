/*
 * Two connector servers share the helper's local memcache and both allow monitoring, but only the
 * first collects logs. A request to the first asks through a header for its log, and the reply
 * header names a bucket. The second server then serves that log by bucket, so it must read the log
 * the first instance stored.
 */
package com.norvovan.connector.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.appengine.tools.development.testing.LocalMemcacheServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.google.apphosting.api.ApiProxy;
import com.norvovan.connector.impl.appengine.AppEngineLogSinkStore;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Two instances of the application on App Engine's (local) memcache, each with the filter in Jetty. */
public class AppEngineMonitoringTest {
	private final LocalServiceTestHelper helper = new LocalServiceTestHelper(new LocalMemcacheServiceTestConfig());
	private ConnectorServer one, other;

	@Before
	public void start() throws Exception {
		helper.setUp();
		// App Engine gives each request thread its environment; Jetty's threads get the helper's.
		ApiProxy.Environment env = ApiProxy.getCurrentEnvironment();
		// Without this factory, Jetty's worker threads would have no environment and store calls
		// made on them could not reach the local memcache.
		ApiProxy.setEnvironmentFactory(() -> env);
		Map<String, String> params = new HashMap<String, String>();
		params.put(NorvoVanConnectorFilter.CONFIG_LOG_SINK_STORE, AppEngineLogSinkStore.class.getName());
		params.put("config", "AllowMonitoring\nCollect logs");
		one = new ConnectorServer(params);
		params.put("config", "AllowMonitoring");
		other = new ConnectorServer(params);
	}

	@After
	public void stop() throws Exception {
		// Both servers stop before the helper is torn down, so no request thread outlives the
		// environment it uses.
		one.close();
		other.close();
		helper.tearDown();
	}

	@Test(timeout = 20000)
	public void aMonitoredRequestsLogIsFetchedFromTheOtherInstance() throws Exception {
		// The debug level asked for here is why the FINE and Log4j debug lines, below INFO, show
		// up in the fetched log.
		ConnectorServer.Response res = one.get("/page", "X-NorvoVan", "logme=1&level=debug");
		String bucket = (String) NorvoVanConnectorFilter.parseParams(res.header("X-NorvoVan-Reply")).get("bucket");
		assertNotNull(bucket);

		ConnectorServer.Response log = other.get("/", "X-NorvoVan", "getlog=" + bucket);
		assertEquals(log.body, 200, log.status);
		assertTrue(log.body, log.body.contains("app fine line") && log.body.contains("log4j debug line"));
	}
}
