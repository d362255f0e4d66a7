package com.norvovan.connector.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
}
