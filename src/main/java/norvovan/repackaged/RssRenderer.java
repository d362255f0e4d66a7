/*
 * Writes an RSS 2.0 document for one page of error logs from a model map. Links are absolute,
 * built from the application URL, the optional internal servlet path and "/console/". The channel
 * links to the search when find parameters are given, else to the home page. Each error becomes an
 * item with its message as title, its details link as both link and permalink guid, an optional
 * date and an HTML description.
 */
package norvovan.repackaged;

import com.norvovan.connector.ErrorLog;
import com.norvovan.connector.ResultsPage;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

/**
 * RSS 2.0 feed of error logs, one item per error linking to its console page.
 */
public class RssRenderer {

	/**
	 * @param model "elogs" (ResultsPage of ErrorLog), "applicationUrl", "internalServletPath",
	 *        "pageTitle", "projectName" and "findParams" (query of a search, if any)
	 */
	@SuppressWarnings("unchecked")
	public String render(Map<String, ?> model) {
		ResultsPage<ErrorLog> elogs = (ResultsPage<ErrorLog>) model.get("elogs");
		Object servletPath = model.get("internalServletPath");
		// With application URL A and servlet path P the base is A + P + "/console/"; when P is
		// absent it is left out.
		String consoleUrl = model.get("applicationUrl") + (servletPath != null ? servletPath.toString() : "") + "/console/";
		Object findParams = model.get("findParams");
		Object projectName = model.get("projectName");
		// Locale.US keeps day and month names in English, as RFC 822 dates require, whatever the
		// server's locale.
		SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

		StringBuilder buf = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n");
		buf.append("<title>").append(BasePage.escapeHtml(BasePage.defaultIfEmpty((String) model.get("pageTitle"), "Error logs")))
			.append(projectName != null ? " - " + BasePage.formatValue(projectName) : "").append("</title>\n");
		buf.append("<link>").append(BasePage.escapeHtml(consoleUrl + (findParams != null ? "find?" + findParams : "home"))).append("</link>\n");
		buf.append("<description>Error logs collected by NorvoVan Connector</description>\n");
		if (elogs != null) {
			for (ErrorLog e : elogs.getPageElements()) {
				// Escaped once and reused for both link and guid, so the two always match.
				String link = BasePage.escapeHtml(consoleUrl + BasePage.errorDetailsLink(e));
				buf.append("<item>\n<title>").append(BasePage.escapeHtml(BasePage.defaultIfEmpty(e.getMessage(), "[no message text]"))).append("</title>\n");
				buf.append("<link>").append(link).append("</link>\n");
				buf.append("<guid isPermaLink=\"true\">").append(link).append("</guid>\n");
				// Items without a time get no pubDate element.
				if (e.getTime() != null)
					buf.append("<pubDate>").append(rfc822.format(e.getTime())).append("</pubDate>\n");
				// HTML of the description, escaped once more as RSS wants
				String html = "Host: " + BasePage.escapeHtml(e.getHost()) + "<br/>URL: " + BasePage.escapeHtml(e.getUrl())
						+ "<br/>User: " + BasePage.escapeHtml(e.getUser())
						+ (e.getLogSnippet() != null ? "<pre>" + BasePage.escapeHtml(e.getLogSnippet()) + "</pre>" : "");
				buf.append("<description>").append(BasePage.escapeHtml(html)).append("</description>\n");
				buf.append("</item>\n");
			}
		}
		return buf.append("</channel>\n</rss>\n").toString();
	}
}
