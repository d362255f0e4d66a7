package com.norvovan.connector.ext;

import com.norvovan.connector.FileAttachment;
import com.norvovan.connector.NorvoVanContext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.json.simple.JSONObject;

/**
 * Submitting reports to NorvoVan cloud via email.
 * <p>
 * <strong>Requirements for reporting via email:</strong> <br/>
 * - <i>javax.mail</i> library in the application's path <br/>
 * - Configured mail transport (postfix, exim, Sendmail) and mail session
 * <p>
 * <strong>Initialization params:</strong>
 *  <pre>
 *    apiKey                    (required) Uniquely identifies the project. Associates error data with your NorvoVan project.
 *    from                      (required) 'From' email address to be used in outgoing email.  
 *    cc                        (optional) 'CC' email address to be used in outgoing email.
 *    mailDomain                (optional) mail delivery domain. 
 *        
 *    Mail session parameters (optional):
 *    
 *    mail.smtp.host                        Mail session property
 *    mail.smtp.port                        Mail session property
 *    mail.smtp.user                        Mail session property
 *    mail.smtp.password                    Mail session property  
 *    mail.smtp.auth                        Mail session property
 *    mail.smtps.auth                       Mail session property
 *    mail.smtps.starttls.enable            Mail session property
 *    mail.smtp.debug                       Mail session property
 *    
 *    transport                             'smtps' for SMTP over SSL. NOTE: if you provide 'transport' param, you may also want to provide some of the following optional params:
 *    connectSmtp                           Transport connect() param
 *    connectUser                           Transport connect() param
 *    connectPassword                       Transport connect() param
 *        
 * </pre>
 *
 */
public class MailErrorToMyNorvoVan extends PostErrorToMyNorvoVan {

	private static Logger logger = Logger.getLogger(MailErrorToMyNorvoVan.class.getName());

	/**
	 * Only these keys are read from init params into the mail session properties.
	 */
	private static final String[] mailPropertyNames = new String[] {
			"mail.smtp.host",
			"mail.smtp.port",
			"mail.smtp.user",
			"mail.smtp.password",
			"mail.smtp.auth",
			"mail.smtps.auth",
			"mail.smtps.starttls.enable",
			"mail.smtp.debug",
	};

	protected String fromEmail;

	protected String ccEmail;

	protected Properties mailSessionProps;

	// can be 'smtps' for SMTP over SSL
	protected String transport;

	protected String connectSmtp;

	protected String connectUser;

	protected String connectPassword;

	protected String mailDomain;

	/**
	 * Once true, the configured domain is never replaced by values from submission responses.
	 */
	private boolean mailDomainConfigured = false;

	/* Cloud connector interface methods 				==============================
	  *==================================================================================
	 */

	@Override
	public void init(NorvoVanContext globalContext, Map<String, Object> params) {

		super.init(globalContext, params);

		// Fails at init so a misconfigured reporter is caught at startup, not at first send.
		fromEmail = (String) getInitParam("from", false);
		if (fromEmail == null) {
			throw new IllegalArgumentException("MailErrorToMyNorvoVan requires 'from' parameter");
		}

		if (getInitParam("mailDomain", false) != null) {
			// the token answer may already be arriving on another thread
			synchronized (this) {
				mailDomain = (String) getInitParam("mailDomain", false);
				mailDomainConfigured = true;
			}
		}
		ccEmail = (String) getInitParam("cc", false);

		mailSessionProps = getInitParams(mailPropertyNames, false);

		transport = (String) getInitParam("transport", false);
		// Explicit connect settings default to the matching session properties. Properties.get
		// returns null when a key is absent.
		connectSmtp = (String) getInitParam("connectSmtp", false, mailSessionProps.get("mail.smtp.host"));
		connectUser = (String) getInitParam("connectUser", false, mailSessionProps.get("mail.smtp.user"));
		connectPassword = (String) getInitParam("connectPassword", false, mailSessionProps.get("mail.smtp.password"));

	}

	/** take "email-domain" from submission params unless a mail domain is configured */
	@Override
	protected void updateSubmissionParams(JSONObject obj) {
		super.updateSubmissionParams(obj);

		// Without a configured domain, each response carrying "email-domain" replaces the current
		// one. A change is logged.
		if (!mailDomainConfigured) {
			Object mailDomainObj = obj.get("email-domain");
			if (mailDomainObj != null) {
				String mailDomain = mailDomainObj.toString();
				if (!mailDomain.equals(this.mailDomain)) {
					logger.info("MyNorvoVan report submission email domain changed from " + this.mailDomain + " to " + mailDomain);
				}
				this.mailDomain = mailDomain;
			}
		}
	}

	/**
	 * Every failure is logged and swallowed, so reporting an error never throws into the caller's
	 * error handling.
	 */
	@Override
	protected void sendDataToNorvoVan(Map<String, String> postParams, List<FileAttachment> files) {

		String toEmail = getEmailToAddress();

		logger.fine("Sending error email to " + toEmail);

		// A new session is created per send from the properties fixed at init.
		Session session = Session.getInstance(mailSessionProps, null);

		try {
			Message msg = new MimeMessage(session);
			msg.setFrom(new InternetAddress(fromEmail));
			msg.addRecipient(Message.RecipientType.TO, new InternetAddress(toEmail));
			if (ccEmail != null) {
				msg.addRecipient(Message.RecipientType.CC, new InternetAddress(ccEmail));
			}
			msg.setSubject("Error report for project " + this.apiKey);

			composeMailMessage(msg, postParams, files);

			// optional transport security
			if (transport != null) {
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

			logger.fine("Email sent.");

		} catch (Exception e) {
			logger.log(Level.WARNING, "Error sending email in error handler.", e);
		}

	}

	/* Other API methods 						======================================
	  *========================================================================
	 */

	protected void composeMailMessage(Message msg, Map<String, String> postParams, List<FileAttachment> files) throws MessagingException {
		// Part order is fixed: plain and HTML parts carrying token, then one "<key>.txt"
		// attachment per post param as UTF-8 bytes, then the files.
		Multipart mp = new MimeMultipart();

		MimeBodyPart dummyTextPart = new MimeBodyPart();
		dummyTextPart.setContent(token, "text/plain");
		mp.addBodyPart(dummyTextPart);

		dummyTextPart = new MimeBodyPart();
		dummyTextPart.setContent(token, "text/html");
		mp.addBodyPart(dummyTextPart);

		for (Map.Entry<String, String> entry : postParams.entrySet()) {
			MimeBodyPart attachment = new MimeBodyPart();
			String fileName = entry.getKey() + ".txt";
			attachment.setFileName(fileName);
			try {
				attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(entry.getValue().getBytes("UTF-8"), "application/binary")));
			} catch (UnsupportedEncodingException e) {
				logger.log(Level.SEVERE, "Missing encoding", e);
			}
			mp.addBodyPart(attachment);
		}

		for (FileAttachment file : files) {
			MimeBodyPart attachment = new MimeBodyPart();
			attachment.setFileName(file.getName());
			try {
				attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(file.getInputStream(), file.getContentType())));
			} catch (IOException e) {
				// One unreadable file aborts the whole message, and sendDataToNorvoVan then logs
				// the failure.
				throw new MessagingException("Failed to read attachment " + file.getName(), e);
			}
			mp.addBodyPart(attachment);
		}

		msg.setContent(mp);
	}

	/** project-specific recipient address in the mail domain */
	protected String getEmailToAddress() {
		// Address has the form project-<apiKey>@<mailDomain>, so each project gets its own
		// recipient.
		StringBuilder buf = new StringBuilder();
		buf.append("project-").append(this.apiKey).append("@").append(mailDomain);
		return buf.toString();
	}

}
