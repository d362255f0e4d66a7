/*
 * Checks how the filter reads its "config" init parameter. Whole-line "#" and "//" comments and
 * trailing "//" comments are dropped, quoted values keep escaped quotes, and a bare flag gets an
 * empty value. "extensionsPackages" lets a short class name resolve. A settings reload does not
 * load a module twice, and an unknown first token stops startup.
 */
package com.norvovan.connector.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The filter's config line names the extension modules and their parameters. */
public class ConfigLineTest {

	@Test
	public void quotedValuesCommentsAndExtensionsPackages() throws Exception {
		Map<String, String> init = new HashMap<String, String>();
		init.put("extensionsPackages", "com.norvovan.connector.servlet");
		init.put("config", "# the modules\n// of the test\n"
				+ "RecordingExtension title=\"two words \\\"quoted\\\"\" flag // trailing comment\n"
				+ "Store #not a comment here");
		try (ConnectorServer server = new ConnectorServer(init)) {
			Map<String, Object> params = RecordingExtension.params;
			assertEquals("two words \"quoted\"", params.get("title"));
			assertEquals("", params.get("flag"));
			// Only title and flag were recorded, so the trailing comment contributed no parameter.
			assertEquals(2, params.size());
		}
	}

	@Test
	public void reloadingTheSettingsLoadsEachModuleOnce() throws Exception {
		RecordingExtension.history.clear();
		try (ConnectorServer server = new ConnectorServer(java.util.Collections.singletonMap("config",
				"Collect\ncom.norvovan.connector.servlet.RecordingExtension"))) {
			server.filter().reloadSettings();
			server.get("/page");
		}
		// Construction, a reload and a request together leave exactly one history entry.
		assertEquals(1, RecordingExtension.history.size());
	}

	@Test
	public void anUnknownFirstTokenIsRefused() throws Exception {
		String error = ConnectorServer.startupError(java.util.Collections.singletonMap("config", "NoSuchModule x=1"));
		assertTrue(error, error.contains("First config token should be an extension class: NoSuchModule"));
	}
}
