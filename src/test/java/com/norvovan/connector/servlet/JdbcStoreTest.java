package com.norvovan.connector.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Store type=jdbc on an H2 database, seen through the console. */
public class JdbcStoreTest {
	static ConnectorServer server;
	static String loggedId, thrownId;

	static Map<String, String> init(String jdbcUrl) {
		Map<String, String> init = new HashMap<String, String>();
		init.put("internalServletPath", "norvovan");
		init.put("config", "Collect logs errors\nStore type=jdbc jdbcUrl=\"" + jdbcUrl + "\"\nConsole");
		return init;
	}

	/**
	 * Returns the distinct error ids in page order, because a page may link an error more than
	 * once.
	 */
	static List<String> ids(String page) {
		List<String> ids = new ArrayList<String>();
		Matcher m = Pattern.compile("view\\?err=([0-9a-f-]+)").matcher(page);
		while (m.find())
			if (!ids.contains(m.group(1)))
				ids.add(m.group(1));
		return ids;
	}

	@BeforeClass
	public static void start() throws Exception {
		// the App Engine SDK's driver on the test classpath fails to load and stops DriverManager loading H2's
		Class.forName("org.h2.Driver");
		// DB_CLOSE_DELAY=-1 keeps the in-memory H2 database for the life of the JVM, not just
		// while a connection is open.
		server = new ConnectorServer(init("jdbc:h2:mem:jdbcstore;DB_CLOSE_DELAY=-1"));
		assertEquals(500, server.get("/shop/cart?fail=1").status);
		assertEquals(200, server.get("/page?logerror=1").status);
		ConnectorServer.Response home = server.get("/norvovan/console/home");
		List<String> ids = ids(home.body);
		// Two errors, the thrown one and the logged one, shown as range 1-2. The list is newest
		// first, so id 0 is the logged error.
		assertEquals(home.body, 2, ids.size());
		assertTrue(home.body, home.body.contains("1-2</strong>"));
		assertTrue("newest first", home.body.indexOf("logged failure") < home.body.indexOf("requested failure 1"));
		loggedId = ids.get(0);
		thrownId = ids.get(1);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.close();
	}

	@Test
	public void findSimilarWithOneErrorsCategoriesListsOnlyThatKind() throws Exception {
		String view = server.get("/norvovan/console/view?err=" + thrownId).body;
		assertTrue(view, view.contains("Classifiers / Find similar"));
		StringBuilder find = new StringBuilder("/norvovan/console/find?kind=like");
		// Each category shown on the view becomes cat=N and csN=value in the find query. The value
		// is URL-encoded because method names contain $.
		Matcher m = Pattern.compile("name=\"cs(\\d)\" value=\"([^\"]*)\"").matcher(view);
		while (m.find())
			find.append("&cat=").append(m.group(1)).append("&cs").append(m.group(1)).append('=')
					.append(URLEncoder.encode(m.group(2), "UTF-8"));
		ConnectorServer.Response similar = server.get(find.toString());
		assertEquals(200, similar.status);
		assertEquals(similar.body, Arrays.asList(thrownId), ids(similar.body));
		assertTrue(similar.body, similar.body.contains("of <strong>1</strong>"));
	}

	@Test
	public void aDateRangeListsOnlyTheErrorsInsideIt() throws Exception {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		String today = day.format(new Date());
		// Yesterday is now minus 24 hours, so a range ending then holds none of the errors made
		// today.
		String yesterday = day.format(new Date(System.currentTimeMillis() - 24L * 60 * 60 * 1000));
		String before = server.get("/norvovan/console/find?kind=daterange&toDate=" + yesterday).body;
		assertTrue(before, before.contains("No error logs found."));
		assertEquals(0, ids(before).size());
		String inside = server.get("/norvovan/console/find?kind=daterange&fromDate=" + today + "&toDate=" + today).body;
		// Both errors fall on today and come back newest first.
		assertEquals(Arrays.asList(loggedId, thrownId), ids(inside));
	}

	@Test
	public void theViewOfAStoredErrorShowsItsContextAndAppLog() throws Exception {
		ConnectorServer.Response view = server.get("/norvovan/console/view?err=" + thrownId);
		assertEquals(200, view.status);
		assertTrue(view.body, view.body.contains("requested failure 1"));
		assertTrue(view.body, view.body.contains("Request Params"));
		assertTrue(view.body, view.body.contains("app info line"));
	}

	@Test
	public void anUnreachableDatabaseShowsTheStoreErrorOnTheConsole() throws Exception {
		// No H2 server listens on port 1, so saving fails. The application request still answers
		// 200, and the console shows the store error over an empty list.
		try (ConnectorServer other = new ConnectorServer(init("jdbc:h2:tcp://localhost:1/nothing"))) {
			assertEquals(200, other.get("/page?logerror=1").status);
			String home = other.get("/norvovan/console/home").body;
			assertTrue(home, home.contains("NorvoVan Store Error</strong>: Connection is broken"));
			assertTrue(home, home.contains("No error logs found."));
		}
	}
}
