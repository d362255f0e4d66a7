/*
 * Sends an e-mail report when an error is handled. init reads the addresses, the mail session
 * settings and the options from the init parameters, and fails at once if "from" or "to" is
 * missing. handleError builds a MimeMessage with a subject from createMailSubject and a body from
 * composeMailMessage, then sends it. The body uses the templated format when an error-details URL
 * is present and the legacy option is off; otherwise it is hand-built HTML, plus a log attachment
 * when a log sink exists. Any failure while building or sending is only logged.
 */
package com.norvovan.connector.ext;

import com.norvovan.connector.ActionContext;
import com.norvovan.connector.ErrorListener;
import com.norvovan.connector.ErrorLog;
import com.norvovan.connector.NorvoVanClientContext;
import com.norvovan.connector.NorvoVanContext;
import com.norvovan.connector.LogSink;
import com.norvovan.connector.LoggingEvent;
import com.norvovan.connector.impl.DefaultLogSink;

import java.security.Principal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.servlet.http.HttpServletRequest;

import norvovan.repackaged.HtmlTemplate;
import norvovan.repackaged.LogTextWriter;
import norvovan.repackaged.TextUtil;

/**
 * ErrorListener that sends error reports by e-mail.
 */
public class MailOnError extends AbstractExtension implements ErrorListener {
	private static Logger logger = Logger.getLogger(MailOnError.class.getName());

	// Mail session properties taken from the init parameters
	private static final String[] mailSessionPropertyKeys = { 
		"mail.smtp.host", "mail.smtp.port", 
		"mail.smtp.user", "mail.smtp.password",
		"mail.smtp.auth", "mail.smtps.auth",
		"mail.smtp.starttls.enable", "mail.smtps.starttls.enable",
		"mail.smtp.debug", "mail.debug"
	};

	/**
	 * An empty paragraph used as a vertical gap between the sections of the hand-built HTML body.
	 */
	private static String htmlSpacer = "<p>&nbsp;</p>";

	/** Optional parameter */
	protected String subjectPrefix;

	/** Required parameter */
	protected String fromEmail;

	/** Required parameter */
	protected String toEmail;

	/** Optional parameter */
	protected Properties mailSessionProps;

	/** Optional parameter */
	protected String transport;

	/** Optional parameter */
	protected String connectSmtp;

	/** Optional parameter */
	protected String connectUser;

	/** Optional parameter */
	protected String connectPassword;

	/**
	 * Passed to TextUtil.truncate as the limit for the finished subject.
	 */
	protected int maxSubjectLength = 120;
	
	/** Time stamp format to be used for log attachment file name */
	protected String logFileTimestampFormat = "yyyy-MM-dd_HH-mm-ss";
	
	/**
	 * When true, composeMailMessage always builds the legacy body, even if an error-details URL is
	 * available.
	 */
	protected boolean useLegacyEmailFormat = false;

	@Override
	public void init(NorvoVanContext globalContext, Map<String, Object> params) {
		super.init(globalContext, params);

		subjectPrefix = (String) getInitParam("subjectPrefix", false);

		// Both "from" and "to" are required, so a misconfigured listener fails during init rather
		// than when the first error is reported.
		fromEmail = (String) getInitParam("from", false);
		if (fromEmail == null) {
			throw new IllegalArgumentException("MailOnError requires 'from' parameter");
		}

		toEmail = (String) getInitParam("to", false);
		if (toEmail == null) {
			throw new IllegalArgumentException("MailOnError requires 'to' parameter");
		}

		// Only the keys in mailSessionPropertyKeys are copied into the session properties; other
		// mail.* settings in the parameters never reach the Session.
		mailSessionProps = getInitParams(mailSessionPropertyKeys, false);
		transport = (String) getInitParam("transport", false);
		// Each connect value falls back to its matching mail.smtp.* session property when its own
		// parameter is absent. These values are only used when "transport" is set.
		connectSmtp = (String) getInitParam("connectSmtp", false, mailSessionProps.get("mail.smtp.host"));
		connectUser = (String) getInitParam("connectUser", false, mailSessionProps.get("mail.smtp.user"));
		connectPassword = (String) getInitParam("connectPassword", false, mailSessionProps.get("mail.smtp.password"));
		
		useLegacyEmailFormat = isOptionEnabled("legacyEmailFormat");
	}

	// ----------------------------------------------------------------------
	// ErrorListener implementation
	// ----------------------------------------------------------------------

	@Override
	public void handleError(NorvoVanClientContext clientContext, ActionContext executionContext, Throwable error) {
		logger.warning("Sending error report to " + toEmail);

		// A new Session is built for each report from the stored properties, with no
		// authenticator, so credentials come only from the explicit connect call below.
		Session session = Session.getInstance(mailSessionProps, null);
		try {
			// Construct the message
			Message msg = new MimeMessage(session);
			if (fromEmail != null) {
				msg.setFrom(new InternetAddress(fromEmail));
			}
			// "to" is parsed as a single address; a malformed value throws here, and the catch at
			// the end of the method handles it.
			msg.addRecipient(Message.RecipientType.TO, new InternetAddress(toEmail));

			msg.setSubject(createMailSubject(clientContext, executionContext, error));

			composeMailMessage(msg, clientContext, executionContext, error);

			// Send the message
			if (transport != null) {
				// With a named transport protocol, the code connects with the explicit host, user
				// and password and sends to all recipients, and the finally block closes the
				// connection even if sending fails. Without one, Transport.send relies on the
				// session properties alone.
				Transport t = session.getTransport(transport);
				try {
					t.connect(connectSmtp, connectUser, connectPassword);
					t.sendMessage(msg, msg.getAllRecipients());
				} finally {
					t.close();
				}
			} else {
				Transport.send(msg);
			}
		} catch (Exception e) {
			// Exceptions are logged and not rethrown, so a failed report never escapes
			// handleError.
			logger.log(Level.WARNING, "Error sending email in error handler.", e);
		}
	}

	// ----------------------------------------------------------------------
	// Mail composition
	// ----------------------------------------------------------------------
	
	protected void composeMailMessage(Message msg, NorvoVanClientContext clientContext, ActionContext executionContext, Throwable error) throws MessagingException {
		// Both the details URL and the ErrorLog are read from context attributes keyed by the
		// ErrorLog class name, with "URL" appended for the link.
		String errorDetailsUrl = (String) executionContext.getAttribute(ErrorLog.class.getName() + "URL");
		// The templated format needs a non-empty details URL; a null or empty URL falls back to
		// the legacy body.
		if (useLegacyEmailFormat || TextUtil.isEmpty(errorDetailsUrl)) {
			// Use legacy email format
			composeMailMessageLegacy(msg, clientContext, executionContext, error);
		} else {
			// Use new templated email format
			ErrorLog errorLog = (ErrorLog)executionContext.getAttribute(ErrorLog.class.getName());
		    
			// The templated message holds the rendered HTML part plus any subclass parts, with no
			// log attachment.
			Multipart mp = new MimeMultipart();
			MimeBodyPart messagePart = createMailBody(errorLog, errorDetailsUrl);
			mp.addBodyPart(messagePart);
			
			addMiscMailParts(mp, clientContext, executionContext, error);

			msg.setContent(mp);
		}
	}
	
	protected void composeMailMessageLegacy(Message msg, NorvoVanClientContext clientContext, ActionContext executionContext, Throwable error) throws MessagingException {
		Multipart mp = new MimeMultipart();
		MimeBodyPart messagePart = createMailBodyLegacy(clientContext, executionContext, error);
		mp.addBodyPart(messagePart);

		// The attachment is only built when a log sink exists, because createLogAttachment reads
		// its events and start time.
		if (executionContext.getLogSink() != null) {
			MimeBodyPart logAttachment = createLogAttachment(clientContext, executionContext, error);
			if (logAttachment != null) {
				mp.addBodyPart(logAttachment);
			}
		}

		addMiscMailParts(mp, clientContext, executionContext, error);

		msg.setContent(mp);

	}
    
	protected String createMailSubject(NorvoVanClientContext clientContext, ActionContext executionContext, Throwable error) {
		StringBuffer subject = new StringBuffer();
		if (!TextUtil.isEmpty(subjectPrefix)) {
			subject.append(subjectPrefix).append(' ');
		}
        
		if (error != null) {
			subject.append(' ').append(error.getClass().getName()).append(": ").append(error.getMessage());
		} else if (executionContext != null) {
			LogSink sink = executionContext.getLogSink();
			if (sink != null && sink.getMostSevereEvent() != null) {
				LoggingEvent e = sink.getMostSevereEvent();
				String[] estr = e.getThrowableStrRep();
				if (estr != null && estr.length > 0) {
					subject.append(' ').append(estr[0]);
				}
			}
		}

		HttpServletRequest req = null;
		// The " handling <URL>" part is only added when the action input is a servlet request.
		if (executionContext != null && executionContext.getInput() instanceof HttpServletRequest) {
			req = (HttpServletRequest) executionContext.getInput();
			subject.append(" handling ").append(req.getRequestURL());
		}
		return TextUtil.truncate(subject.toString(), maxSubjectLength);
	}

	protected MimeBodyPart createMailBody(ErrorLog errorLog, String errorDetailsUrl) throws MessagingException {
		
        MimeBodyPart messagePart = new MimeBodyPart();
        StringBuffer buf = new StringBuffer();

		HashMap<String,Object> params = new HashMap<String,Object>();
		
		params.put("error", errorLog);
		params.put("detailsUrl", errorDetailsUrl );
		// This lookup passes true as its second argument, unlike the other parameter lookups in
		// this class.
		params.put("projectName", getInitParam("projectName", true));
		
		// A failing header or footer lookup is caught as Throwable so the template still renders;
		// that key is then simply absent from the template parameters.
		try {
			params.put("messageBodyHeader", getMessageBodyHeader());
		} catch (Throwable e) {
			buf.append("Error in getMessageBodyHeader() while composing this message: "+e);
			e.printStackTrace();
		}

		try {
			params.put("messageBodyFooter", getMessageBodyFooter());
		} catch (Throwable e) {
			buf.append("Error in getMessageBodyFooter() while composing this message: "+e);
			e.printStackTrace();
		}

		// The template receives error, detailsUrl, projectName, messageBodyHeader and
		// messageBodyFooter.
		HtmlTemplate template = new HtmlTemplate();
		messagePart.setContent(template.render(params), "text/html");
		
        return messagePart;
	}
	
	protected MimeBodyPart createMailBodyLegacy(NorvoVanClientContext clientContext, ActionContext executionContext, Throwable error) throws MessagingException {
        MimeBodyPart messagePart = new MimeBodyPart();
        StringBuffer buf = new StringBuffer();

        try {
			buf.append(getMessageBodyHeader());
		} catch (Throwable e) {
			buf.append("Error in getMessageBodyHeader() while composing this message: "+e);
			e.printStackTrace();
		}
		// A spacer follows the header only when the header produced some text.
		if (buf.length() > 0) {
			buf.append(htmlSpacer);
		}

		// Request info

		HttpServletRequest req = null;
		if (executionContext != null && executionContext.getInput() instanceof HttpServletRequest) {
			req = (HttpServletRequest) executionContext.getInput();
			// The method and URL come from the request and are escaped before they are placed in
			// the HTML.
			buf.append("<p>There was an error handling:</p>").append("<p><strong>").append(escapeHtml(req.getMethod())).append(' ').append(escapeHtml(req.getRequestURL())).append("</strong></p>").append(htmlSpacer);

			Principal principal = req.getUserPrincipal();
			if (principal != null) {
				buf.append("<p>Principal name: ").append(escapeHtml(principal.getName())).append("</p>").append(htmlSpacer);
			}

			appendHeaders(buf, req);

			buf.append(htmlSpacer);
		}

		// Request parameters

		if (req != null) {
			// One table row is written per value, so a parameter with several values repeats its
			// name.
			Enumeration paramNames = req.getParameterNames();
			if (paramNames.hasMoreElements()) {
				buf.append("<p><strong>").append(escapeHtml(req.getMethod())).append(" parameters:</strong></p>").append(htmlSpacer);
				buf.append("<table>");
				while (paramNames.hasMoreElements()) {
					String name = (String) paramNames.nextElement();
					String[] values = req.getParameterValues(name);
					for (int i = 0; i < values.length; i++) {
						buf.append("<tr><th>").append(escapeHtml(name)).append("</th><td>").append(escapeHtml(values[i])).append("</td></tr>");
					}
				}
				buf.append("</table>");
			}
		}

		// Exception's stack trace

		if (error != null) {
			buf.append("<p>&nbsp;</p><p>The following exception was thrown during request handling:</p>").append(htmlSpacer);
			appendStacktrace(buf, error);
			buf.append(htmlSpacer);
		} else if (executionContext != null) {
			LogSink sink = executionContext.getLogSink();
			if (sink != null && sink.getMostSevereEvent() != null) {
				LoggingEvent e = sink.getMostSevereEvent();
				String[] estr = e.getThrowableStrRep();
				if (estr != null && estr.length > 0) {
					buf.append("<p>&nbsp;</p><p>The following exception was caught during request handling:</p>").append(htmlSpacer);
					buf.append("<pre>");
					for (int i = 0; i < estr.length; i++) {
						buf.append(escapeHtml(estr[i])).append(htmlSpacer);
					}
					buf.append("</pre>");
				}
				buf.append(htmlSpacer);
			}
		}

		try {
		    // The footer is always written after a spacer, even when the sections above are empty.
		    buf.append(htmlSpacer).append(getMessageBodyFooter());
		} catch (Throwable e) {
			buf.append(htmlSpacer).append("Error in getMessageBodyFooter() while composing this message: "+e);
			e.printStackTrace();
		}

        messagePart.setContent(buf.toString(), "text/html");
        return messagePart;
	}

	protected MimeBodyPart createLogAttachment(NorvoVanClientContext clientContext, ActionContext executionContext, Throwable error) throws MessagingException {
		// Log attachment
		LogSink logSink = executionContext.getLogSink();
		// The cast means this method works only when the sink is a DefaultLogSink; any other sink
		// type throws ClassCastException here.
		String log = LogTextWriter.format((DefaultLogSink) logSink, getNorvoVanContext().getLogFormatter()).toString();
		MimeBodyPart logAttachment = new MimeBodyPart();
		
		// A new SimpleDateFormat is created on each call because that class is not thread-safe.
		// The attachment is named "log-" plus the sink's start time in this pattern, plus ".txt".
		DateFormat df = new SimpleDateFormat(this.logFileTimestampFormat);
		String fileNameBase = df.format(new Date(logSink.getStartTime()));
		logAttachment.setFileName("log-"+fileNameBase+".txt");
		logAttachment.setContent(log, "text/plain");
		
		return logAttachment;
	}
	
	/**
	 * Called in both formats after the main body part, so parts added here come after the body.
	 */
	protected void addMiscMailParts(Multipart mp, NorvoVanClientContext clientContext, ActionContext executionContext, Throwable error) throws MessagingException {
    	// Intentionally empty. Can be used in subclasses to add attachments to the email message.
	}

	protected String getMessageBodyHeader() {
		// An empty default means a missing header adds nothing, and no spacer, to the legacy body.
		return (String) getInitParam("header", false, "");
	}

	protected String getMessageBodyFooter() {
		// A missing "footer" parameter yields the built-in footer line; an empty value is used as
		// it is.
		String footer = (String) getInitParam("footer");
		if (footer == null) {
			return "<p>(Generated by NorvoVan Connector's MailOnError handler.)</p>";
		} else {
			return footer;
		}
	}

	// ------------------------------------
	// Text formatting
	// ------------------------------------

	protected void appendStacktrace(StringBuffer buf, Throwable t) {
		// The throwable's toString goes above a preformatted block with one stack frame per line,
		// separated by CRLF.
		buf.append(escapeHtml(t.toString())).append(htmlSpacer);
		buf.append("<pre>");
		StackTraceElement[] elems = t.getStackTrace();
		for (int i = 0; i < elems.length; i++) {
			buf.append(escapeHtml(elems[i])).append("\r\n");
		}
		buf.append("</pre>");
	}

	protected void appendHeaders(StringBuffer buf, HttpServletRequest request) {
		buf.append("<table>");
		Enumeration<String> e = request.getHeaderNames();
		while (e.hasMoreElements()) {
			String name = e.nextElement();
			Enumeration h = request.getHeaders(name);
			while (h.hasMoreElements()) {
				// A header sent several times gets one row per value.
				buf.append("<tr><th>").append(escapeHtml(name)).append("</th><td>").append(escapeHtml(h.nextElement())).append("</td></tr>");
			}
		}
		buf.append("</table>");
	}

	/** Escapes HTML special characters in text that may come from the request or exception messages. */
	private static String escapeHtml(Object value) {
		// A null value becomes the text "null", the same text StringBuffer.append would print for
		// a null reference.
		if (value == null) {
			return "null";
		}
		String s = value.toString();
		StringBuilder sb = new StringBuilder(s.length());
		// Only the five characters below are replaced; for example a<b&"c" becomes
		// a&lt;b&amp;&quot;c&quot;.
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(ch);
			}
		}
		return sb.toString();
	}
	
}
