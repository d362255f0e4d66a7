package com.norvovan.connector.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import norvovan.repackaged.HistoryTable;

import org.junit.Test;

/** HistoryTable renders the history data that WebAppHistoryDataCollector gathers for a request. */
public class HistoryTableTest {

	@Test
	public void rendersARowPerRequest() throws Exception {
		Map<String, String> init = new HashMap<String, String>();
		init.put("config", "Collect\ncom.norvovan.connector.servlet.RecordingExtension");
		// history is static, so it is cleared before the server records this test's single
		// request.
		RecordingExtension.history.clear();
		String url;
		try (ConnectorServer server = new ConnectorServer(init)) {
			server.get("/shop/cart?item=42", "Referer", "http://localhost/shop");
			url = server.url("/shop/cart");
		}
		assertEquals(1, RecordingExtension.history.size());
		Map<String, Object> row = RecordingExtension.history.get(0);

		Map<String, Object> args = new HashMap<String, Object>();
		args.put("histObjects", Collections.singletonList(row));
		String html = new HistoryTable().renderHistoryTable(args);
		// The row's server time in milliseconds must appear as HH:mm:ss in the default time zone,
		// the same one this formatter uses.
		assertTrue(html, html.contains(new SimpleDateFormat("HH:mm:ss").format(new Date((Long) row.get("$ldServerTimeMs")))));
		assertTrue(html, html.contains("<div>GET</div>"));
		assertTrue(html, html.contains(url));
		assertTrue(html, html.contains("item"));
		assertTrue(html, html.contains("http://localhost/shop"));
	}
}
