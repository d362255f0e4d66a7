package com.norvovan.connector.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.norvovan.connector.ActionLog;
import com.norvovan.connector.NorvoVanContextHolder;
import com.norvovan.connector.impl.DefaultActionLog;

import norvovan.repackaged.ByteCodec;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A client monitors a request and fetches its log, through the filter in Jetty. */
public class MonitoringTest {
	static ConnectorServer server;
	/** The application's own handler, on the root logger as a console handler would be. */
	static final List<String> appConsole = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * A Handler's default level is ALL, so what reaches appConsole depends only on the loggers'
	 * levels. That is why a client collecting at debug must not let "app fine line" in here.
	 */
	static final Handler appHandler = new Handler() {
		public void publish(LogRecord record) {
			if (isLoggable(record))
				appConsole.add(record.getMessage());
		}
		public void flush() {
		}
		public void close() {
		}
	};

	@BeforeClass
	public static void start() throws Exception {
		// Added to the root logger before the server starts, as the application's own console
		// handler would be.
		Logger.getLogger("").addHandler(appHandler);
		server = new ConnectorServer(Collections.singletonMap("config",
				"AllowMonitoring\nCollect logs errors\nStore"));
	}

	@AfterClass
	public static void stop() throws Exception {
		server.close();
		Logger.getLogger("").removeHandler(appHandler);
	}

	static Map<String, String> reply(ConnectorServer.Response res) {
		String header = res.header("X-NorvoVan-Reply");
		assertNotNull("X-NorvoVan-Reply header", header);
		// parseParams returns Object values, which are cast to String for the assertions.
		return NorvoVanConnectorFilter.parseParams(header).entrySet().stream().collect(
				java.util.stream.Collectors.toMap(Map.Entry::getKey, e -> (String) e.getValue()));
	}

	/** Runs a monitored request, then fetches its log; returns the log's messages. */
	static List<String> monitoredLog(String path, String level, Map<String, String> logReply) throws Exception {
		// logme=1 asks to monitor this request. The reply header names the bucket that holds its
		// log.
		ConnectorServer.Response res = server.get(path, "X-NorvoVan", "logme=1&level=" + level);
		String bucket = reply(res).get("bucket");
		assertNotNull("bucket in the reply", bucket);

		// The log is fetched by bucket in a separate request.
		ConnectorServer.Response log = server.get("/", "X-NorvoVan", "getlog=" + bucket);
		assertEquals(200, log.status);
		// The log's reply header may be absent. slvl and smsg are expected only when an error was
		// logged.
		if (log.header("X-NorvoVan-Reply") != null)
			logReply.putAll(reply(log));
		JSONObject json = (JSONObject) JSONValue.parse(log.body);
		List<String> messages = new ArrayList<String>();
		for (Object event : (JSONArray) json.get("events"))
			messages.add((String) ((JSONObject) event).get("m"));
		return messages;
	}

	@Test
	public void clientGetsTheRequestsJulLogWhileTheAppConsoleKeepsItsLevel() throws Exception {
		appConsole.clear();
		Map<String, String> logReply = new java.util.HashMap<String, String>();
		List<String> messages = monitoredLog("/page", "debug", logReply);
		assertTrue(messages.toString(), messages.contains("app info line"));
		assertTrue(messages.toString(), messages.contains("app formatted line"));
		assertTrue(messages.toString(), messages.contains("app fine line"));
		assertFalse("no error logged, no slvl", logReply.containsKey("slvl"));

		assertTrue(appConsole.toString(), appConsole.contains("app info line"));
		assertFalse(appConsole.toString(), appConsole.contains("app fine line"));
	}

	@Test
	public void anErrorInTheLogIsSummedUpInTheReply() throws Exception {
		Map<String, String> logReply = new java.util.HashMap<String, String>();
		List<String> messages = monitoredLog("/page?logerror=1", "info", logReply);
		assertTrue(messages.toString(), messages.contains("logged failure"));
		assertFalse(messages.toString(), messages.contains("app fine line"));
		assertEquals("SEVERE", logReply.get("slvl"));
		assertEquals("logged failure", logReply.get("smsg"));
	}

	@Test
	public void log4jLinesAreCollectedAtTheRequestedLevel() throws Exception {
		List<String> debug = monitoredLog("/page", "debug", new java.util.HashMap<String, String>());
		assertTrue(debug.toString(), debug.contains("log4j info line"));
		assertTrue(debug.toString(), debug.contains("log4j debug line"));

		List<String> info = monitoredLog("/page", "info", new java.util.HashMap<String, String>());
		assertTrue(info.toString(), info.contains("log4j info line"));
		assertFalse(info.toString(), info.contains("log4j debug line"));
	}

	@Test
	public void theServletAuthorizerTrustsNoNameTheClientGives() throws Exception {
		// serverName is a regular expression, hence the escaped dot.
		try (ConnectorServer guarded = new ConnectorServer(Collections.singletonMap("config",
				"AllowMonitoring authorizer=servlet serverName=shop\\.example"))) {
			java.net.URL url = new java.net.URL(guarded.url("/page"));
			// A raw socket lets the client send Host: shop.example itself. The authorizer must not
			// accept that name, so the answer carries no bucket.
			try (Socket socket = new Socket(url.getHost(), url.getPort())) {
				socket.getOutputStream().write(("GET " + url.getPath()
						+ " HTTP/1.0\r\nHost: shop.example\r\nX-NorvoVan: logme=1\r\n\r\n").getBytes("US-ASCII"));
				ByteArrayOutputStream answer = new ByteArrayOutputStream();
				ByteCodec.copy(socket.getInputStream(), answer);
				assertFalse(answer.toString("US-ASCII"), answer.toString("US-ASCII").contains("bucket="));
			}
		}

		// a client at 10.0.0.7 whose address has the reverse name localhost
		InvocationHandler client = (proxy, method, args) -> method.getName().equals("getRemoteHost") ? "localhost" : "10.0.0.7";
		// The proxies answer getRemoteHost with localhost and every other call with 10.0.0.7.
		ClassLoader loader = getClass().getClassLoader();
		ServletActionAuthorizer authorizer = new ServletActionAuthorizer();
		authorizer.setRemoteHost("localhost");
		assertFalse("a reverse name that does not resolve back to the client", authorizer.isAuthorized(null, new ServletActionContext(
				(HttpServletRequest) Proxy.newProxyInstance(loader, new Class<?>[] { HttpServletRequest.class }, client),
				(HttpServletResponse) Proxy.newProxyInstance(loader, new Class<?>[] { HttpServletResponse.class }, client),
				null, null, null, null, null)));
	}

	@Test
	public void anUnknownBucketGetsNoLog() throws Exception {
		ConnectorServer.Response log = server.get("/", "X-NorvoVan", "getlog=no-such-bucket");
		// An unknown bucket gets an empty body.
		assertEquals("", log.body);
	}

	@Test
	public void aThreadStartedInAnActionPushesOntoItsOwnStack() throws Exception {
		ActionLog parent = new DefaultActionLog();
		NorvoVanContextHolder.pushActionLog(parent);
		try {
			// The child pushes onto its own thread's stack and never pops, so the parent's top
			// must stay the same.
			Thread child = new Thread(() -> NorvoVanContextHolder.pushActionLog(new DefaultActionLog()));
			child.start();
			child.join(2000);
			assertSame(parent, NorvoVanContextHolder.peekActionLog());
		} finally {
			// Pops the parent so this thread's stack is left as it was before the test.
			NorvoVanContextHolder.popActionLog();
		}
	}
}
