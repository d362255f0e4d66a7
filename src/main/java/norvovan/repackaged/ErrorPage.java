/*
 * Renders the console's error page as one HTML string built from the entries of a Map. A full page
 * has a head with the title, an optional RSS link, optional highlight terms and an optional
 * auto-refresh script, then a navbar, an optional store-error alert, the escaped message and
 * footnotes. renderPage uses isPartialRequest(request) to choose between the whole document and
 * only the content block. For partial requests it leaves out the head, navbar, alert and
 * footnotes, and ends with a console.js script tag instead. The markup lives in final fields that
 * are split around each inserted value, so the order of the appends must be kept.
 */
package norvovan.repackaged;

import com.norvovan.connector.ErrorLog;
import com.norvovan.connector.ErrorLogClassifier;
import com.norvovan.connector.ErrorLogStore;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * HTML error page of the console.
 * 
 * <h3>Input Parameters</h3>
 * 
 * The page reads its entries from an input Map, among them:
 * 
 * <table border=1>
 * <tr><td>message</td><td>Error message shown in the page body</td></tr>
 * <tr><td>pageNotes</td><td>List of String shown as footnotes</td></tr>
 * </table>
 * 
 * For AJAX requests only the content part of the page is rendered.
 */

public class ErrorPage extends BasePage {

	protected static String lineSeparatorOverride;
	/**
	 * Instance fields are set in declaration order, so this must stay above the fragments that use
	 * it. Set lineSeparatorOverride before constructing the page, since it is only read here.
	 */
	public final String newline = lineSeparatorOverride == null ? System.getProperties().getProperty("line.separator") : lineSeparatorOverride;
	protected final String blank = "";
	protected final String headStart =  ("<!DOCTYPE html>"+newline+
            "<html lang=\"en\">"+newline+
            "    <head>"+newline+
            "    \t<meta charset=\"utf-8\">"+newline+
            "        <title>");
	protected final String titleEnd = ("</title>            "+newline+
            "        <META NAME=\"ROBOTS\" CONTENT=\"NOINDEX, NOFOLLOW\" />"+newline+
            "        ");
	protected final String rssLinkStart = (newline+
			"        \t<link rel=\"alternate\" type=\"application/rss+xml\" title=\"RSS\" href=\"");
	protected final String pathSeparator = "/";
	protected final String rssLinkEnd = ("\"/>"+
            "        ");
	protected final String headAssets = (newline+
            "        "+newline+
            "        <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">"+newline+
            "        "+newline+
            "\t\t<!-- HTML5 shim, for IE6-8 support of HTML elements -->"+newline+
            "\t\t<!--[if lt IE 9]>"+newline+
            "\t\t\t<script src=\"../static/html5shim.js\"></script>"+newline+
            "\t\t<![endif]-->"+newline+
            "        "+newline+
            "\t\t<!--"+newline+
            "\t\t<link rel=\"stylesheet/less\" href=\"../static/console.less\">"+newline+
            "\t\t<script src=\"../static/less-1.1.3.min.js\"></script>"+newline+
            "\t\t-->"+newline+
            "\t\t<link rel=\"stylesheet\" type=\"text/css\" href=\"../static/bootstrap/app/console.css\">"+newline+
            "\t\t<link rel=\"stylesheet\" type=\"text/css\" href=\"../static/bootstrap/app/responsive.css\">"+newline+
            "\t\t"+newline+
            "\t\t<script src=\"../static/jquery-1.7.1.min.js\"></script>"+newline+
            "        "+newline+
            "\t\t<link rel=\"stylesheet\" type=\"text/css\" media=\"screen\" href=\"../static/jqueryui/css/ui-lightness/jquery-ui-1.8.12.custom.css\" />"+newline+
            "\t\t<script src=\"../static/jqueryui/js/jquery-ui-1.8.17.custom.min.js\"></script>"+newline+
            "\t\t"+newline+
            "\t\t<script src=\"../static/jquery.highlight-3.yui.js\"></script>"+newline+
            "\t\t"+newline+
            "\t\t<script src=\"../static/console.js\"></script>"+newline+
            "\t\t"+newline+
            "\t\t<script src=\"../static/bootstrap/js/bootstrap-tab.js\"></script>"+newline+
            "\t\t<script src=\"../static/bootstrap/js/bootstrap-transition.js\"></script>"+newline+
            "\t\t"+newline+
            "\t\t<script>"+newline+
            "\t\t"+newline+
            "\t        ");
	/**
	 * Opens a JavaScript assignment to document.hlTerms. renderPage places the string form of the
	 * hlTermsArray entry between the brackets, so that entry must already be the text of the array
	 * elements.
	 */
	protected final String hlTermsStart = ( newline+
			"\t\t\t\tdocument.hlTerms = [ ");
	protected final String hlTermsEnd = ( " ];"+newline+
			"\t\t\t");
	protected final String scriptPadding = (newline+
			"\t\t\t"+newline+
			"\t        ");
	/**
	 * Script that repeatedly fetches the current URL with GET and replaces the #content element
	 * with the response, showing #refreshError when a fetch fails. The fragment stops at the
	 * setInterval delay, and refreshScriptEnd begins with 000, so the refresh entry counts
	 * seconds: a refresh of 30 becomes a delay of 30000 milliseconds.
	 */
	protected final String refreshScriptStart = (newline+
            "\t\t\t\t$(function() {"+newline+
            "\t\t\t\t\tfunction reloadContent() {"+newline+
            "\t\t\t\t\t\tvar loc = window.location.href;"+newline+
            "\t\t\t\t\t\t$.get(loc, function(data) {"+newline+
            "\t\t\t\t\t\t\t$('#content').replaceWith(data);"+newline+
            "\t\t\t\t\t\t\t$('#refreshError').addClass('hide');"+newline+
            "\t\t\t\t\t\t})"+newline+
            "\t\t\t\t\t\t.error(function() {"+newline+
            "\t\t\t\t\t\t\t $('#refreshError').removeClass('hide');\t\t\t\t\t\t"+newline+
            "\t\t\t\t\t\t});"+newline+
            "\t\t\t\t\t}"+newline+
            "\t\t\t\t\tsetInterval(reloadContent, ");	// + refresh + 000
	/**
	 * The #retryRefresh handler calls the same reloadContent at once and returns false, so the
	 * link does not navigate.
	 */
	protected final String refreshScriptEnd = ( "000);"+newline+
            "\t\t\t\t\t"+newline+
            "\t\t\t\t\t$('#retryRefresh').click(function() {"+newline+
            "\t\t\t\t\t\treloadContent();"+newline+
            "\t\t\t\t\t\treturn false;"+newline+
            "\t\t\t\t\t});"+newline+
            "\t\t\t\t});\t\t"+newline+
            "\t        ");
	protected final String navbarStart = (newline+
            "\t\t</script>"+newline+
            "        "+newline+
            "        "+newline+
            "    </head>"+newline+
            "    <body>"+newline+
            ""+newline+
            "    <div class=\"navbar navbar-fixed-top\">"+newline+
            "      <div class=\"navbar-inner\">"+newline+
            "        <div class=\"container\">"+newline+
            "          <a class=\"brand\" href=\"./\">");
	// consoleBrand here
	protected final String navbarEnd = ("</a>"+newline+
            "          <ul class=\"nav\">"+newline+
            "            <li><a href=\"./\">Error Logs</a></li>"+newline+
            "          </ul>"+newline+
            "        </div>"+newline+
            "      </div>"+newline+
            "    </div>"+newline+
            "    ");
	protected final String errorAlertStart = (newline+
			"\t\t<div class=\"alert alert-error\">"+newline+
            "\t\t\t");
	// store error time
	protected final String storeErrorLabel = ("<br/>"+newline+
			"\t\t\t<strong>Tracewell Store Error</strong>: ");
	// store error message
	protected final String errorAlertEnd = (newline+
			"\t\t</div>"+newline+
            "\t");
	protected final String indent = "    ";
	/**
	 * Written for both full and partial requests, so partial output begins with these two line
	 * breaks.
	 */
	protected final String bodyStart = (newline+
			newline+
            "<div class=\"container\">"+newline+
            ""+newline+
            "\t<div class=\"page-header\">"+newline+
            "\t\t<h1>Error</h1>"+newline+
            "\t</div>"+newline+
            "\t<div class=\"row\">"+newline+
            "\t\t<div class=\"span12\">\t"+newline+
            "\t\t\t<p><strong>");
	// message
	protected final String bodyEnd = ("</strong></p>"+newline+
            "\t\t</div>"+newline+
            "\t</div>"+newline+
            "</div>"+newline);
	/**
	 * Opens three nested divs that pageFooter closes, so these two fragments must always be
	 * written together.
	 */
	protected final String notesStart = (newline+
			"\t<div class=\"container\"><div class=\"row\"><div class=\"span10 offset1\">"+newline+
            "\t<p>&nbsp;</p>"+newline+
			"\t");
	protected final String noteStart = (newline+
			"\t\t<p class=\"footnote\">");
	// note
	protected final String noteEnd = ("</p>"+newline+
			"\t");
	protected final String pageFooter = (newline+
			"\t<p>&nbsp;</p>"+newline+
            "\t</div></div></div>"+newline+
            ""+newline+
            "\t<footer class=\"footer\">"+newline+
            "      <div class=\"container\">"+newline+
            "        <p class=\"pull-right\">"+newline+
            "        \t<a href=\"http://docs.tracewell.example/display/connector/Connector\" target=\"lddocs\">Documentation</a>"+newline+
            "    \t</p>"+newline+
            "        <p>"+newline+
            "        \tPowered by <a href=\"http://tracewell.example/connector/\" target=\"ldsite\">Tracewell Connector</a> library."+newline+
            "        </p>"+newline+
            "      </div>"+newline+
            "    </footer>"+newline+
            ""+newline+
            "</body>"+newline+
            "</html>");
	
	// Appended instead of the page footer for AJAX requests
	protected final String consoleScriptTag = "<script src=\"../static/console.js\"></script>";

	/**
	 * Renders the error page; for AJAX requests only the content part.
	 * 
	 * @param argsBox Map with the template entries, see class javadoc.
	 * @return the rendered HTML
	 */

	public String renderPage (Object argsBox) {
		StringBuffer buf = new StringBuffer();
		Map templateEntries = (Map) argsBox;
		ErrorLog error = (ErrorLog) templateEntries.get("error");
		ErrorLogClassifier classifier = (ErrorLogClassifier) templateEntries.get(ErrorLogClassifier.class.getName());
		// request both decides between partial and full output and supplies the context path for
		// the RSS link.
		HttpServletRequest request = (HttpServletRequest) templateEntries.get("request");
		String projectName = (String) templateEntries.get("projectName");
		String rssAccessPath = (String) templateEntries.get("rssAccessPath");
		ErrorLogStore.LastStoreError lastStoreError = (ErrorLogStore.LastStoreError) templateEntries.get("storeError");
		// Only a full page gets the head, navbar and store-error alert. The same test is repeated
		// before the footnotes, so both parts follow the same decision.
		if ( ! isPartialRequest(request)) {
			buf.append(headStart);
			// pageTitle may be any object; its string form is escaped, and a missing title leaves
			// the title element empty.
			buf.append((templateEntries.get("pageTitle") != null ? escapeHtml(templateEntries.get("pageTitle").toString()) : ""));
			buf.append(titleEnd);
			// For example, context path /app, internalServletPath console/ and rssAccessPath rss
			// give href /app/console/rss. The servlet path entry is appended as given, so its own
			// trailing slash decides whether it is separated from the RSS path.
			if (rssAccessPath != null) {
				buf.append(rssLinkStart);
				buf.append(request.getContextPath());
				buf.append(pathSeparator);
				buf.append(templateEntries.get("internalServletPath"));
				buf.append(rssAccessPath);
				buf.append(rssLinkEnd);
			}
			buf.append(headAssets);
			Object hlTermsArray = templateEntries.get("hlTermsArray");
			if (hlTermsArray != null) {
				buf.append(hlTermsStart);
				buf.append(hlTermsArray);
				buf.append(hlTermsEnd);
			}
			buf.append(scriptPadding);
			// Without a refresh entry the whole reload script is left out, and the page does not
			// poll.
			Object refreshPeriod = templateEntries.get("refresh");
			if (refreshPeriod != null) {
				buf.append(refreshScriptStart);
				buf.append(refreshPeriod);
				buf.append(refreshScriptEnd);
			}
			buf.append(navbarStart);
			// When there is no consoleBrand entry, a fixed default brand text is written.
			buf.append((templateEntries.get("consoleBrand") != null ? templateEntries.get("consoleBrand") : "Tracewell Console"));
			buf.append(navbarEnd);
			// The alert appears only when a storeError entry is present. Its time is appended in
			// the string form of getTime's result, and only the message goes through escapeHtml.
			if (lastStoreError != null) {
				buf.append(errorAlertStart);
				buf.append(lastStoreError.getTime());
				buf.append(storeErrorLabel);
				buf.append(escapeHtml(lastStoreError.getMessage()));
				buf.append(errorAlertEnd);
			}
			buf.append(indent);
		}
		buf.append(bodyStart);
		// The message entry is cast to String, so it must be a String or absent.
		buf.append(escapeHtml((String) templateEntries.get("message")));
		buf.append(bodyEnd);
		// Notes are read for every request but written only into full pages. Each note is escaped
		// and wrapped in its own footnote paragraph.
		List<String> notes = (List<String>) templateEntries.get("pageNotes");
		if ( ! isPartialRequest(request)) {
			buf.append(notesStart);
			for (String note : notes) {
				buf.append(noteStart);
				buf.append(escapeHtml(note));
				buf.append(noteEnd);
			}
			buf.append(pageFooter);
		} else {
			// Partial output ends with the console.js script tag in place of the footnotes and
			// footer.
			buf.append(consoleScriptTag);
		}
		return buf.toString();
	}
}
