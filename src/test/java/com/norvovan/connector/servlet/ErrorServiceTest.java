/*
 * Each test starts a local error service on a free port, then a connector whose module points at
 * it. The posting module sends the project key, the error data and the application log to
 * "/logme/error". An unknown key makes one token request and then uploads nothing. A client header
 * can trigger a fresh token request, and startup does not wait for a silent server.
 * PostErrorToJIRA posts to its own path, and the mail module sends the report as attachments over
 * SMTP.
 */
package com.norvovan.connector.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import norvovan.repackaged.ByteCodec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.NorvoVanErrorService;

/** Errors posted to the NorvoVan error service (its local stand-in), to its JIRA endpoint, and mailed to it. */
public class ErrorServiceTest {
	NorvoVanErrorService service;

	@Before
	public void startService() throws Exception {
		// Port 0 gives the service a free port. "PRJ" is the project key it accepts, while the
		// tests expect "NOPE" to be refused.
		service = new NorvoVanErrorService(0, "PRJ");
	}

	@After
	public void stopService() {
		service.stop();
	}

	ConnectorServer connector(String module) throws Exception {
		// Every module line gets the service's URL as its server parameter.
		return new ConnectorServer(Collections.singletonMap("config",
				"Collect logs errors\n" + module + " server=" + service.url()));
	}

	/** The module asks for its first token in the background. */
	void awaitTokenRequests(int count) throws InterruptedException {
		// Polls up to 100 times, 50 ms apart, for about five seconds in all. The count is then
		// asserted exactly, so extra token requests fail the test as well.
		for (int i = 0; i < 100 && service.tokenRequests() < count; i++)
			Thread.sleep(50);
		assertEquals(count, service.tokenRequests());
	}

	@Test
	public void anErrorIsPostedWithItsContextAndLog() throws Exception {
		try (ConnectorServer server = connector("PostErrorToMyNorvoVan apiKey=PRJ")) {
			assertEquals(500, server.get("/shop/cart?fail=1").status);
			assertEquals(1, service.reports().size());
			NorvoVanErrorService.Report report = service.reports().get(0);
			assertEquals("/logme/error", report.path);
			assertEquals("PRJ", report.fields.get("projectKey"));
			// The data JSON escapes slashes as "\/", so they are restored before searching for the
			// URL.
			String data = report.fields.get("dataJson").replace("\\/", "/");
			assertTrue(data, data.contains(server.url("/shop/cart")));
			assertTrue(report.fields.get("logJson"), report.fields.get("logJson").contains("app info line"));
		}
	}

	@Test
	public void anUnknownKeyUploadsNothingAndBacksOff() throws Exception {
		try (ConnectorServer server = connector("PostErrorToMyNorvoVan apiKey=NOPE")) {
			awaitTokenRequests(1);
			server.get("/page?fail=1");
			server.get("/page?fail=2");
			// After the refused key, neither failing request causes another token request or an
			// upload.
			assertEquals(1, service.tokenRequests());
			assertTrue(service.reports().isEmpty());
		}
	}

	@Test
	public void aClientRequestFetchesANewToken() throws Exception {
		try (ConnectorServer server = connector("PostErrorToMyNorvoVan apiKey=PRJ")) {
			awaitTokenRequests(1);
			// A request header path asks the connector to fetch a new token. The page itself still
			// answers 200.
			assertEquals(200, server.get("/page", "X-NorvoVan", "path=/getMyNorvoVanToken").status);
			assertEquals(2, service.tokenRequests());
		}
	}

	@Test(timeout = 5000)
	public void startingDoesNotWaitForTheTokenAnswer() throws Exception {
		// The socket is bound with a backlog of one, but the test never reads from it, so the
		// token request gets no answer. The five-second timeout fails the test if startup waits
		// for that answer.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				ConnectorServer server = new ConnectorServer(Collections.singletonMap("config",
						"PostErrorToMyNorvoVan apiKey=PRJ server=http://localhost:" + silent.getLocalPort()))) {
			assertEquals(200, server.get("/page").status);
		}
	}

	@Test
	public void postErrorToJiraPostsToTheJiraPath() throws Exception {
		try (ConnectorServer server = connector("PostErrorToJIRA project=PRJ")) {
			server.get("/page?fail=1");
			assertEquals(1, service.reports().size());
			NorvoVanErrorService.Report report = service.reports().get(0);
			assertEquals(NorvoVanErrorService.JIRA_PATH, report.path);
			assertEquals("PRJ", report.fields.get("projectKey"));
			assertTrue(report.fields.get("logJson").contains("app info line"));
		}
	}

	@Test
	public void mailErrorToMyNorvoVanMailsTheReport() throws Exception {
		// GreenMail listens for SMTP on a free loopback port, which is passed to the module
		// through mail.smtp.port.
		GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
		mail.start();
		try (ConnectorServer server = connector("MailErrorToMyNorvoVan apiKey=PRJ from=connector@localhost transport=smtp"
				+ " mail.smtp.host=127.0.0.1 mail.smtp.port=" + mail.getSmtp().getPort())) {
			server.get("/shop/cart?fail=1");
			assertTrue(mail.waitForIncomingEmail(5000, 1));
			MimeMessage message = mail.getReceivedMessages()[0];
			// The recipient is built from the project key and the service's mail domain.
			assertEquals("project-PRJ@" + NorvoVanErrorService.EMAIL_DOMAIN, message.getAllRecipients()[0].toString());
			Map<String, String> files = new HashMap<String, String>();
			MimeMultipart parts = (MimeMultipart) message.getContent();
			for (int i = 0; i < parts.getCount(); i++) {
				BodyPart part = parts.getBodyPart(i);
				// Only parts with a file name are collected, and names ending in ".gz" are
				// gunzipped before being read as text.
				if (part.getFileName() != null)
					files.put(part.getFileName(), read(part.getFileName().endsWith(".gz")
							? new GZIPInputStream(part.getInputStream()) : part.getInputStream()));
			}
			assertEquals("PRJ", files.get("projectKey.txt"));
			assertTrue(files.get("dataJson.gz").replace("\\/", "/").contains(server.url("/shop/cart")));
			assertTrue(files.get("logJson.gz").contains("app info line"));
		} finally {
			// The mail server stops in finally, even when an assertion fails.
			mail.stop();
		}
	}

	/**
	 * Reads the stream to its end and decodes the bytes to text through ByteCodec.
	 */
	static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteCodec.copy(in, out);
		return ByteCodec.toText(out.toByteArray());
	}
}
