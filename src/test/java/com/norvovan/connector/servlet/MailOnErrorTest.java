package com.norvovan.connector.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * MailOnError sends each captured error to an SMTP server (GreenMail, on a new port for each test).
 * transport=smtp: the App Engine SDK on the test class path maps plain Transport.send to App Engine's mail service.
 */
public class MailOnErrorTest {
	GreenMail greenMail;

	@Before
	public void startSmtp() {
		greenMail = new GreenMail(new ServerSetup(0, "localhost", "smtp"));
		greenMail.start();
	}

	@After
	public void stopSmtp() {
		greenMail.stop();
	}

	/**
	 * Every server sends to the current test's GreenMail port. mailParams adds from, to and any
	 * other options.
	 */
	Map<String, String> init(String mailParams) {
		Map<String, String> init = new HashMap<String, String>();
		init.put("internalServletPath", "norvovan");
		init.put("config", "Collect logs errors\nStore\nConsole\nMailOnError subjectPrefix=[shop] transport=smtp "
				+ "mail.smtp.host=localhost mail.smtp.port=" + greenMail.getSmtp().getPort() + " " + mailParams);
		return init;
	}

	MimeMessage onlyMail() {
		// Waits up to 5 seconds for a mail, then requires exactly one.
		assertTrue("no mail arrived", greenMail.waitForIncomingEmail(5000, 1));
		MimeMessage[] mails = greenMail.getReceivedMessages();
		assertEquals(1, mails.length);
		return mails[0];
	}

	@Test
	public void anApplicationErrorIsMailedWithALinkToTheConsoleView() throws Exception {
		try (ConnectorServer server = new ConnectorServer(init("from=app@example.com to=dev@example.com"))) {
			assertEquals(500, server.get("/shop/cart?fail=1").status);
			MimeMessage mail = onlyMail();
			assertEquals("dev@example.com", mail.getAllRecipients()[0].toString());
			String subject = mail.getSubject();
			assertTrue(subject, subject.startsWith("[shop]"));
			assertTrue(subject, subject.contains("java.lang.IllegalStateException: requested failure 1"));
			// The subject carries the prefix, the error message and, at its end, the request URL.
			assertTrue(subject, subject.endsWith(server.url("/shop/cart")));

			String body = (String) ((MimeMultipart) mail.getContent()).getBodyPart(0).getContent();
			Matcher link = Pattern.compile("href=\"(" + Pattern.quote(server.url("/norvovan/console/view?err=")) + "[0-9a-f-]+)\"").matcher(body);
			assertTrue(body, link.find());
			// The link is absolute. Removing the server's base URL leaves the path that get()
			// expects.
			ConnectorServer.Response view = server.get(link.group(1).substring(server.url("").length()));
			assertEquals(200, view.status);
			assertTrue(view.body, view.body.contains("requested failure 1"));
		}
	}

	@Test
	public void legacyEmailFormatAttachesTheRequestLog() throws Exception {
		try (ConnectorServer server = new ConnectorServer(init("from=app@example.com to=dev@example.com legacyEmailFormat"))) {
			assertEquals(500, server.get("/shop/cart?fail=1").status);
			MimeMultipart parts = (MimeMultipart) onlyMail().getContent();
			assertEquals(2, parts.getCount());
			String body = (String) parts.getBodyPart(0).getContent();
			assertTrue(body, body.startsWith("<p>There was an error handling:</p><p><strong>GET " + server.url("/shop/cart")));
			assertTrue(body, body.contains("<th>fail</th><td>1</td>"));
			assertTrue(body, body.contains("com.norvovan.connector.servlet.ConnectorServer$AppServlet.doGet("));
			BodyPart log = parts.getBodyPart(1);
			// The attachment name is log-, then digits, underscores and dashes, then .txt.
			assertTrue(log.getFileName(), log.getFileName().matches("log-[0-9_-]+\\.txt"));
			String text = (String) log.getContent();
			assertTrue(text, text.contains("[example.app] app info line"));
			assertTrue(text, text.contains("[example.app4j] log4j info line"));
		}
	}

	@Test
	public void aMissingFromOrToRefusesToInitialise() throws Exception {
		// Each case leaves out one of from and to. The startup error must name the missing one.
		for (String params : new String[] { "to=dev@example.com", "from=app@example.com" }) {
			String error = ConnectorServer.startupError(init(params));
			String missing = params.startsWith("to") ? "from" : "to";
			assertTrue(error, error.contains("MailOnError requires '" + missing + "' parameter"));
		}
	}
}
