package com.norvovan.connector.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

/** The static files that the console pages load, served by the filter from the classpath. */
public class StaticFilesTest {

	@Test
	public void aConsolePageStaticFilesAreServedWithTheirContentAndCacheHeaders() throws Exception {
		try (ConnectorServer server = new ConnectorServer(ConsoleTest.init("Store\nConsole"))) {
			String home = server.get("/norvovan/console/home").body;
			String[][] files = {
					{ "jquery-1.7.1.min.js", "jQuery v1.7.2", "javascript" },
					{ "bootstrap/app/console.css", "Bootstrap v2.3.2", "text/css" },
					{ "bootstrap/app/responsive.css", "Bootstrap Responsive v2.3.2", "text/css" },
					{ "bootstrap/js/bootstrap-tab.js", "fn.tab=", "javascript" },
					{ "console.js", "document.hlTerms", "javascript" } };
			for (String[] file : files) {
				assertTrue(file[0], home.contains("\"../static/" + file[0] + "\""));
				ConnectorServer.Response res = server.get("/norvovan/static/" + file[0]);
				assertEquals(file[0], 200, res.status);
				assertTrue(file[0], res.body.contains(file[1]));
				assertTrue(res.header("Content-Type"), res.header("Content-Type").contains(file[2]));
				assertEquals(file[0], "max-age=86400", res.header("Cache-Control"));
				assertNotNull(file[0], res.header("Expires"));
			}
		}
	}

	@Test
	public void concurrentRequestsExpireADayAfterTheyAreServed() throws Exception {
		SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
		ExecutorService pool = Executors.newFixedThreadPool(8);
		try (ConnectorServer server = new ConnectorServer(ConsoleTest.init("Store"))) {
			List<Future<ConnectorServer.Response>> answers = new ArrayList<Future<ConnectorServer.Response>>();
			for (int i = 0; i < 400; i++)
				answers.add(pool.submit(() -> server.get("/norvovan/static/console.js")));
			for (Future<ConnectorServer.Response> answer : answers) {
				ConnectorServer.Response res = answer.get();
				String dates = res.header("Last-Modified") + " / " + res.header("Expires");
				assertEquals(dates, 86400000L, http.parse(res.header("Expires")).getTime()
						- http.parse(res.header("Last-Modified")).getTime());
			}
		} finally {
			pool.shutdown();
		}
	}
}
