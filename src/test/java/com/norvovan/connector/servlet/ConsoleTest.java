/*
 * One server, shared by most tests, collects logs and errors, stores them, and serves a console
 * and an RSS feed under the internal path "norvovan". Startup provokes one failure and scrapes
 * that error's id from the console home page. The tests then check the home, view and find pages,
 * 404 handling, HTML escaping, the feed's token check, startup refusals, a servlet authorizer and
 * paging in the in-memory store. The tests that start their own servers, and the store test, do
 * not use the shared one.
 */
package com.norvovan.connector.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norvovan.connector.ErrorLog;
import com.norvovan.connector.ResultsPage;
import com.norvovan.connector.impl.DefaultErrorLog;
import com.norvovan.connector.impl.InMemoryErrorLogStore;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The console and the RSS feed under the internal servlet path. */
public class ConsoleTest {
	static ConnectorServer server;
	static String errorId;

	static Map<String, String> init(String config) {
		Map<String, String> init = new HashMap<String, String>();
		init.put("internalServletPath", "norvovan");
		init.put("config", config);
		return init;
	}

	@BeforeClass
	public static void start() throws Exception {
		// The angle brackets in projectName check HTML escaping. highlight becomes the page's
		// highlight terms. The RSS accessToken becomes the last segment of the feed's path.
		server = new ConnectorServer(init("Collect logs errors\nStore\n"
				+ "Console projectName=\"Shop <Test>\" highlight=\"requested\"\nRSS accessToken=feed-token"));
		assertEquals(500, server.get("/shop/cart?fail=1").status);
		// The id is taken from the first "view?err=" link, as hex digits and dashes.
		Matcher m = Pattern.compile("view\\?err=([0-9a-f-]+)").matcher(server.get("/norvovan/console/home").body);
		assertTrue("the home page links the error", m.find());
		errorId = m.group(1);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.close();
	}

	@Test
	public void homeListsTheErrorsAndTheInternalPathRedirectsToIt() throws Exception {
		ConnectorServer.Response home = server.get("/norvovan/console/home");
		assertEquals(200, home.status);
		assertTrue(home.body, home.body.contains("java.lang.IllegalStateException: requested failure 1"));
		assertTrue(home.body, home.body.contains("Shop &lt;Test&gt;"));
		assertTrue(home.body, home.body.contains("document.hlTerms = [ \"requested\""));

		// The bare internal path redirects to the console home.
		ConnectorServer.Response root = server.get("/norvovan");
		assertEquals(302, root.status);
		assertTrue(root.header("Location"), root.header("Location").endsWith("/app/norvovan/console/home"));
	}

	@Test
	public void viewShowsContextStackTraceAndAppLog() throws Exception {
		ConnectorServer.Response view = server.get("/norvovan/console/view?err=" + errorId);
		assertEquals(200, view.status);
		assertTrue(view.body, view.body.contains("href=\"#trace\" data-toggle=\"tab\""));
		assertTrue(view.body, view.body.contains("Request Params"));
		assertTrue(view.body, view.body.contains("at com.norvovan.connector.servlet.ConnectorServer$AppServlet.doGet"));
		assertTrue(view.body, view.body.contains("app info line"));
	}

	@Test
	public void findSimilarAndByDateRange() throws Exception {
		// The "like" search takes a category index in "cat" and its value in "cs" followed by that
		// index. Category 0 is the exception class, and category 1 is the throwing class and
		// method.
		ConnectorServer.Response like = server.get("/norvovan/console/find?kind=like&cat=0&cs0=IllegalStateException");
		assertEquals(200, like.status);
		assertTrue(like.body, like.body.contains("view?err=" + errorId));
		like = server.get("/norvovan/console/find?kind=like&cat=1&cs1=ConnectorServer$AppServlet.doGet");
		assertTrue(like.body, like.body.contains("<td>Throwing Method:</td>"));

		// "yesterday" does not parse as a date, so only the fromDate field is marked with the
		// error class.
		ConnectorServer.Response range = server.get("/norvovan/console/find?kind=daterange&fromDate=yesterday&toDate=2030-01-01");
		assertEquals(200, range.status);
		assertTrue(range.body, range.body.contains("span2 error\" type=\"text\" name=\"fromDate\""));
		assertFalse(range.body, range.body.contains("span2 error\" type=\"text\" name=\"toDate\""));
	}

	@Test
	public void unknownPagesAndErrorsAnswer404WithTheErrorPage() throws Exception {
		ConnectorServer.Response page = server.get("/norvovan/console/nosuchpage");
		assertEquals(404, page.status);
		assertTrue(page.body, page.body.contains("Unknown console page: nosuchpage"));
		// %3Cb%3E decodes to <b>, which the error page must return escaped.
		page = server.get("/norvovan/console/%3Cb%3Epage");
		assertTrue(page.body, page.body.contains("Unknown console page: &lt;b&gt;page"));

		ConnectorServer.Response error = server.get("/norvovan/console/view?err=nosuchid");
		assertEquals(404, error.status);
		assertTrue(error.body, error.body.contains("Not found error nosuchid"));
	}

	@Test
	public void withoutAStoreTheConsoleShowsItsErrorPage() throws Exception {
		// With no Store module the console answers 500 with an error page naming the missing
		// Store.
		try (ConnectorServer other = new ConnectorServer(init("Console"))) {
			ConnectorServer.Response home = other.get("/norvovan/console/home");
			assertEquals(500, home.status);
			assertTrue(home.body, home.body.contains("Missing &#39;Store&#39; in your NorvoVan config?"));
			assertTrue(home.body, home.body.contains("does not support pagination"));
		}
	}

	@Test
	public void rssFeedsTheErrorsToItsTokenOnly() throws Exception {
		ConnectorServer.Response feed = server.get("/norvovan/rss/feed-token");
		assertEquals(200, feed.status);
		assertTrue(feed.header("Content-Type"), feed.header("Content-Type").startsWith("application/rss+xml"));
		assertTrue(feed.body, feed.body.contains("<rss version=\"2.0\">"));
		assertTrue(feed.body, feed.body.contains(server.url("/norvovan/console/view?err=" + errorId)));
		assertTrue(feed.body, feed.body.contains("requested failure 1"));

		assertEquals(403, server.get("/norvovan/rss/wrong-token").status);
	}

	@Test
	public void rssWithoutAccessTokenRefusesToInitialise() throws Exception {
		String error = ConnectorServer.startupError(init("Store\nRSS"));
		assertTrue(error, error.contains("RSS module requires 'accessToken'"));
	}

	@Test
	public void aServletAuthorizerThatDoesNotMatchForbidsTheConsole() throws Exception {
		// The remote address cannot match, so the servlet authorizer refuses the console with 403.
		try (ConnectorServer other = new ConnectorServer(init("Store\nConsole authorizer=servlet remoteAddr=no-such-address"))) {
			assertEquals(403, other.get("/norvovan/console/home").status);
		}
	}

	@Test
	public void theInMemoryStoreHandsOutACopyOfTheAskedPage() {
		InMemoryErrorLogStore store = new InMemoryErrorLogStore();
		for (int i = 0; i < 3; i++)
			store.save(new DefaultErrorLog());
		// Three logs are stored, and the page asked for holds one log at first index 2 out of a
		// total of 3.
		ResultsPage<ErrorLog> page = store.getErrorLogs(1, 1);
		Iterator<ErrorLog> reading = page.getPageElements().iterator();
		// Saving a fourth log afterwards must not disturb the page's iterator or counts, which
		// stay as they were when the page was made.
		store.save(new DefaultErrorLog());
		assertTrue(reading.next().getId() != null);
		assertEquals(1, page.getPageElementsCount());
		assertEquals(2, page.getFirstIndex());
		assertEquals(3, page.getTotalCount());
	}
}
