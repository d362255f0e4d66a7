/*
 * Runs an embedded Jetty on a free localhost port. The connector filter sits on every path under
 * /app, in front of a servlet that logs and fails on request. get sends a GET with optional header
 * pairs and captures status, headers and body. startupError reports why a configuration fails to
 * start. close stops Jetty, so instances belong in try-with-resources.
 */
package com.norvovan.connector.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norvovan.repackaged.ByteCodec;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * The connector's filter installed on /* in an embedded Jetty, in front of a
 * small application servlet that logs and fails on request.
 */
public class ConnectorServer implements AutoCloseable {
	public static final String CONTEXT = "/app";
	private final Server server;
	private final FilterHolder filter;

	public ConnectorServer(Map<String, String> initParams) throws Exception {
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("localhost");
		// Port 0 lets the system pick a free port; url reads the bound port back from the
		// connector.
		connector.setPort(0);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath(CONTEXT);
		filter = new FilterHolder(NorvoVanConnectorFilter.class);
		filter.setInitParameters(initParams);
		// The filter runs only for requests arriving from clients, not for forwards or includes.
		context.addFilter(filter, "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(AppServlet.class, "/");
		server.setHandler(context);
		try {
			server.start();
		} catch (Exception e) {
			// A failed start is stopped before rethrowing, so the connector's port and threads are
			// released.
			server.stop();
			throw e;
		}
	}

	/** @return the innermost message of the error that keeps a server with these parameters from starting */
	public static String startupError(Map<String, String> initParams) throws Exception {
		try (ConnectorServer server = new ConnectorServer(initParams)) {
			// If the server does start, this AssertionError is an Error, not an Exception, so it
			// escapes the catch below and fails the test.
			throw new AssertionError("started with " + initParams);
		} catch (Exception e) {
			String message = null;
			// Walks the cause chain and keeps the last non-null message. A wrapper "x" around a
			// cause "y" yields "y"; null comes back if no throwable has a message.
			for (Throwable t = e; t != null; t = t.getCause())
				if (t.getMessage() != null)
					message = t.getMessage();
			return message;
		}
	}

	public NorvoVanConnectorFilter filter() {
		// This is the filter instance Jetty created when the server started.
		return (NorvoVanConnectorFilter) filter.getFilter();
	}

	public String url(String path) {
		return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + CONTEXT + path;
	}

	public Response get(String path, String... headers) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url(path)).openConnection();
		// Redirects are left unfollowed so tests can see the 302 and its Location header.
		conn.setInstanceFollowRedirects(false);
		// The varargs alternate name and value. An odd count throws ArrayIndexOutOfBoundsException
		// on the unpaired name.
		for (int i = 0; i < headers.length; i += 2)
			conn.setRequestProperty(headers[i], headers[i + 1]);
		return new Response(conn);
	}

	@Override
	public void close() throws Exception {
		server.stop();
	}

	public static class Response {
		public final int status;
		public final Map<String, List<String>> headers;
		public final String body;

		Response(HttpURLConnection conn) throws IOException {
			status = conn.getResponseCode();
			headers = conn.getHeaderFields();
			// For status 400 and above, HttpURLConnection's input stream throws, so the error
			// stream is read instead. That stream may be null, which gives an empty body.
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (in != null) {
				ByteCodec.copy(in, out);
				in.close();
			}
			body = ByteCodec.toText(out.toByteArray());
		}

		public String header(String name) {
			List<String> values = headers.get(name);
			// Only the first value of a repeated header is returned; an absent header gives null.
			return values == null ? null : values.get(0);
		}
	}

	/** The application: logs through java.util.logging and Log4j, and fails when asked. */
	public static class AppServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;
		static final Logger jul = Logger.getLogger("example.app");
		static final org.apache.log4j.Logger log4j = org.apache.log4j.Logger.getLogger("example.app4j");

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			jul.info("app info line");
			jul.log(Level.INFO, "app {0} line", "formatted");
			jul.fine("app fine line");
			log4j.info("log4j info line");
			log4j.debug("log4j debug line");
			if (req.getParameter("fail") != null)
				throw new IllegalStateException("requested failure " + req.getParameter("fail"));
			if (req.getParameter("failcause") != null)
				throw new IllegalStateException("requested failure", new NullPointerException());
			// The error is only logged here, so the response is still 200 "ok".
			if (req.getParameter("logerror") != null)
				jul.log(Level.SEVERE, "logged failure", new IllegalArgumentException("bad argument"));
			// This request attribute makes the filter record an error although nothing was thrown.
			if (req.getParameter("trigger") != null)
				req.setAttribute(NorvoVanConnectorFilter.ERROR_LISTENER_TRIGGER, "test trigger");
			resp.setContentType("text/plain");
			resp.getWriter().print("ok");
		}
	}
}
