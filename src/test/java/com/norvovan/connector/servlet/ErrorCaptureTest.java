/*
 * One server masks the parameters "password" and "pin". It records errors in a recording store and
 * offers a test exception generator guarded by a passcode. Each test empties the store first,
 * makes one request, then inspects what was stored, usually through onlyError. Covered are thrown
 * exceptions with context and categories, classification by cause, URL splitting, errors logged
 * with a throwable, the trigger attribute, clean requests and the passcode check.
 */
package com.norvovan.connector.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norvovan.connector.ErrorLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import norvovan.repackaged.UrlUtil;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Errors of the application are stored with their context and classification. */
public class ErrorCaptureTest {
	static ConnectorServer server;

	@BeforeClass
	public static void start() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		// Request parameters named in this comma-separated list are stored as "[removed]".
		params.put("sensitiveData", "password, pin");
		params.put("config", "Collect logs errors\nStore type=com.norvovan.connector.servlet.RecordingErrorStore\n"
				+ "TestExceptionGenerator passcode=s3cret");
		server = new ConnectorServer(params);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.close();
	}

	@Before
	public void clear() {
		// The recording store is static and shared by all tests, and destroy is relied on to empty
		// it so each test sees only its own error.
		RecordingErrorStore.instance.destroy();
	}

	/**
	 * Fails the test unless exactly one error was recorded.
	 */
	static ErrorLog onlyError() {
		List<ErrorLog> errors = RecordingErrorStore.errors();
		assertEquals(1, errors.size());
		return errors.get(0);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void aThrownExceptionIsStoredWithItsContextAndCategories() throws Exception {
		assertEquals(500, server.get("/shop/cart?fail=1&password=hunter2",
				"Authorization", "Basic dXNlcjpodW50ZXIy", "Cookie", "JSESSIONID=node0abc").status);
		ErrorLog error = onlyError();
		assertEquals("java.lang.IllegalStateException: requested failure 1", error.getMessage());
		// The stored URL leaves out the query string.
		assertEquals(server.url("/shop/cart"), error.getUrl());
		assertTrue(error.getStackTrace(), error.getStackTrace().contains("at com.norvovan.connector.servlet.ConnectorServer$AppServlet.doGet"));
		assertTrue(error.getLogSnippet(), error.getLogSnippet().startsWith("java.lang.IllegalStateException"));
		// Category 0 is the exception's simple class name. Category 1 is the throwing class,
		// including the nested servlet's "$" name, plus the method. Category 2 is the first path
		// segment, "shop" of "/shop/cart".
		assertEquals("IllegalStateException", error.getCategoryValue(0));
		assertEquals("ConnectorServer$AppServlet.doGet", error.getCategoryValue(1));
		assertEquals("shop", error.getCategoryValue(2));

		Map<String, Object> context = (Map<String, Object>) error.getContextData(ErrorLog.ContextDataType.OBJECT_MAP);
		Map<String, Object> params = (Map<String, Object>) context.get("Request Params");
		assertEquals("[removed]", params.get("password"));
		assertEquals("1", params.get("fail"));
		Map<String, Object> headers = (Map<String, Object>) ((Map<String, Object>) context.get("Request")).get("Headers");
		assertEquals("[removed]", headers.get("Authorization"));
		assertEquals("[removed]", headers.get("Cookie"));
		assertTrue(((String) error.getAppLog(ErrorLog.LogDataType.JSON)).contains("app info line"));
	}

	@Test
	public void aCauseWithoutAMessageClassifiesTheError() throws Exception {
		assertEquals(500, server.get("/page?failcause=1").status);
		// The NullPointerException cause has no message, and the error is classified by that cause
		// rather than by the outer IllegalStateException.
		assertEquals("NullPointerException", onlyError().getCategoryValue(0));
	}

	@Test
	public void aSiteFollowedDirectlyByAQueryIsSplitBeforeTheQuery() {
		String[] parts = UrlUtil.splitUrl("http://shop.example?item=1");
		assertEquals("http://shop.example", parts[0]);
		assertEquals("item=1", parts[2]);
	}

	@Test
	public void aLoggedErrorWithAThrowableIsStored() throws Exception {
		// A SEVERE line logged with a throwable records an error while the response stays 200. The
		// log message becomes the error message, and the attached exception supplies the stack
		// trace.
		assertEquals(200, server.get("/page?logerror=1").status);
		ErrorLog error = onlyError();
		assertEquals("logged failure", error.getMessage());
		assertTrue(error.getStackTrace(), error.getStackTrace().startsWith("java.lang.IllegalArgumentException: bad argument"));
		assertEquals("IllegalArgumentException", error.getCategoryValue(0));
	}

	@Test
	public void theTriggerAttributeStoresAnError() throws Exception {
		assertEquals(200, server.get("/page?trigger=1").status);
		ErrorLog error = onlyError();
		assertEquals(server.url("/page"), error.getUrl());
		// An error recorded through the trigger attribute has no throwable, so it has no stack
		// trace.
		assertNull(error.getStackTrace());
	}

	@Test
	public void aRequestWithoutErrorsStoresNone() throws Exception {
		assertEquals(200, server.get("/page").status);
		assertTrue(RecordingErrorStore.errors().isEmpty());
	}

	@Test
	public void theTestExceptionGeneratorNeedsItsPasscode() throws Exception {
		// With the wrong passcode, the generator command stores nothing.
		server.get("/page?norvovanCmd=logTestException&passcode=wrong");
		assertTrue(RecordingErrorStore.errors().isEmpty());

		server.get("/page?norvovanCmd=logTestException&passcode=s3cret");
		ErrorLog error = onlyError();
		assertEquals("Generating NorvoVan test error", error.getMessage());
		assertNotNull(error.getStackTrace());
	}
}
