/*
 * Builds the HTML body of an error mail from a model map. The header and footer HTML go in as
 * given, unescaped. In between come the project name, the error's message, time, host, URL, user
 * and stack trace, and a link to the details page. Text values go through BasePage's escaping and
 * formatting helpers, and missing entries are skipped rather than printed.
 */
package norvovan.repackaged;

import com.norvovan.connector.ErrorLog;

import java.util.Map;

/**
 * HTML body of the error report mails sent by MailOnError.
 */
public class HtmlTemplate {

	/**
	 * @param model "error" (ErrorLog), "detailsUrl", "projectName",
	 *        "messageBodyHeader" and "messageBodyFooter" (HTML, inserted as they are)
	 */
	public String render(Map<String, ?> model) {
		ErrorLog error = (ErrorLog) model.get("error");
		String detailsUrl = (String) model.get("detailsUrl");
		Object projectName = model.get("projectName");
		StringBuilder buf = new StringBuilder("<html><body>");
		if (model.get("messageBodyHeader") != null)
			buf.append(model.get("messageBodyHeader"));
		if (projectName != null)
			buf.append("<p>Project: <strong>").append(BasePage.formatValue(projectName)).append("</strong></p>");
		// With no error in the model the mail holds only header, project, link and footer.
		if (error != null) {
			buf.append("<h2>").append(BasePage.escapeHtml(BasePage.defaultIfEmpty(error.getMessage(), "[no message text]"))).append("</h2>");
			buf.append("<p>Time: ").append(BasePage.formatDate(error.getTime())).append(' ').append(BasePage.formatTime(error.getTime())).append("</p>");
			appendLine(buf, "Host", error.getHost());
			appendLine(buf, "URL", error.getUrl());
			appendLine(buf, "User", error.getUser());
			if (error.getStackTrace() != null)
				buf.append(BasePage.renderStackTrace(error));
		}
		if (detailsUrl != null && detailsUrl.length() > 0)
			buf.append("<p><a href=\"").append(BasePage.escapeHtml(detailsUrl)).append("\">View error details</a></p>");
		if (model.get("messageBodyFooter") != null)
			buf.append(model.get("messageBodyFooter"));
		return buf.append("</body></html>").toString();
	}

	/**
	 * Skips null and empty values, so no label is shown without text after it.
	 */
	private static void appendLine(StringBuilder buf, String label, String value) {
		if (value != null && value.length() > 0)
			buf.append("<p>").append(label).append(": ").append(BasePage.escapeHtml(value)).append("</p>");
	}
}
