/*
 * Builds the full HTML page for one logged error as a single string, or only its content block
 * when the request is partial. The markup is kept as fixed string fragments, and render stitches
 * them together with escaped values taken from an argument map. render writes the document head
 * and navbar, then hands off to renderLogErrorBrief for the header, details and tab panes.
 * pageNotes then closes the page with a footer, or with a script tag for partial requests. The
 * fragments depend on lineSeparator, so field declaration order matters.
 */
package norvovan.repackaged;

import com.norvovan.connector.ErrorLog;
import com.norvovan.connector.ErrorLogClassifier;
import com.norvovan.connector.ErrorLogStore;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Extends BasePage, which supplies the shared helpers used here (escapeHtml, isPartialRequest,
 * formatDate, formatTime, renderContext and similar). Each instance fixes its line separator once,
 * when it is constructed.
 */
public class ConsolePageRenderer extends BasePage {

    /**
     * Static and mutable, so setting it affects only instances constructed afterwards; fragments
     * already built in existing instances keep the separator they captured.
     */
    protected static String lineSeparatorOverride = null;

    /**
     * Java runs instance field initializers in declaration order, so this must stay above every
     * fragment that concatenates it; moved lower, those fragments would read null and embed the
     * text "null".
     */
    public final String lineSeparator = lineSeparatorOverride == null
            ? System.getProperties().getProperty("line.separator")
            : lineSeparatorOverride;

    /**
     * Ends right after the opening title tag, so render must append the escaped page title next
     * and then titleEnd.
     */
    protected final String documentHeadStart =
        "<!DOCTYPE html>" + lineSeparator +
        "<html lang=\"en\">" + lineSeparator +
        "    <head>" + lineSeparator +
        "    \t<meta charset=\"utf-8\">" + lineSeparator +
        "        <title>";

    /**
     * Closes the title and adds a robots meta tag asking crawlers not to index or follow the
     * console page.
     */
    protected final String titleEnd =
        "</title>            " + lineSeparator +
        "        <META NAME=\"ROBOTS\" CONTENT=\"NOINDEX, NOFOLLOW\" />" + lineSeparator +
        "        ";

    /**
     * Opens an RSS alternate link whose href is left open; render appends the path pieces and then
     * rssLinkEnd closes the attribute and tag.
     */
    protected final String rssLinkStart =
        lineSeparator +
        "        \t<link rel=\"alternate\" type=\"application/rss+xml\" title=\"RSS\" href=\"";

    protected final String pathSeparator = "/";

    protected final String rssLinkEnd =
        "\"/>        ";

    /**
     * Pulls in the stylesheets and scripts through relative "../static/" paths, so it only
     * resolves when the page is served one level below the static folder. It ends inside an open
     * script element that bodyNavbarStart later closes.
     */
    protected final String headResources =
        lineSeparator +
        "        " + lineSeparator +
        "        <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" + lineSeparator +
        "        " + lineSeparator +
        "\t\t<!-- HTML5 shim, for IE6-8 support of HTML elements -->" + lineSeparator +
        "\t\t<!--[if lt IE 9]>" + lineSeparator +
        "\t\t\t<script src=\"../static/html5shim.js\"></script>" + lineSeparator +
        "\t\t<![endif]-->" + lineSeparator +
        "        " + lineSeparator +
        "\t\t<!--" + lineSeparator +
        "\t\t<link rel=\"stylesheet/less\" href=\"../static/console.less\">" + lineSeparator +
        "\t\t<script src=\"../static/less-1.1.3.min.js\"></script>" + lineSeparator +
        "\t\t-->" + lineSeparator +
        "\t\t<link rel=\"stylesheet\" type=\"text/css\" href=\"../static/bootstrap/app/console.css\">" +
        lineSeparator +
        "\t\t<link rel=\"stylesheet\" type=\"text/css\" href=\"../static/bootstrap/app/responsive.css\">" +
        lineSeparator +
        "\t\t" + lineSeparator +
        "\t\t<script src=\"../static/jquery-1.7.1.min.js\"></script>" + lineSeparator +
        "        " + lineSeparator +
        "\t\t<link rel=\"stylesheet\" type=\"text/css\" media=\"screen\" " +
        "href=\"../static/jqueryui/css/ui-lightness/jquery-ui-1.8.12.custom.css\" />" + lineSeparator +
        "\t\t<script src=\"../static/jqueryui/js/jquery-ui-1.8.17.custom.min.js\"></script>" + lineSeparator +
        "\t\t" + lineSeparator +
        "\t\t<script src=\"../static/jquery.highlight-3.yui.js\"></script>" + lineSeparator +
        "\t\t" + lineSeparator +
        "\t\t<script src=\"../static/console.js\"></script>" + lineSeparator +
        "\t\t" + lineSeparator +
        "\t\t<script src=\"../static/bootstrap/js/bootstrap-tab.js\"></script>" + lineSeparator +
        "\t\t<script src=\"../static/bootstrap/js/bootstrap-transition.js\"></script>" + lineSeparator +
        "\t\t" + lineSeparator +
        "\t\t<script>" + lineSeparator +
        "\t\t" + lineSeparator +
        "\t        ";

    /**
     * Wraps the highlight terms in a JavaScript array literal assigned to document.hlTerms; render
     * inserts the supplied value verbatim between this and hlTermsEnd.
     */
    protected final String hlTermsStart =
        lineSeparator +
        "\t\t\t\tdocument.hlTerms = [ ";

    protected final String hlTermsEnd =
        " ];" + lineSeparator +
        "\t\t\t";

    protected final String headScriptStart =
        lineSeparator +
        "\t\t\t" + lineSeparator +
        "\t        ";

    /**
     * Emits a jQuery ready handler that re-fetches the current URL and replaces #content with the
     * response, or shows #refreshError when the fetch fails. It ends at the setInterval delay
     * argument, which render fills in.
     */
    protected final String refreshScriptStart =
        lineSeparator +
        "\t\t\t\t$(function() {" + lineSeparator +
        "\t\t\t\t\tfunction reloadContent() {" + lineSeparator +
        "\t\t\t\t\t\tvar loc = window.location.href;" + lineSeparator +
        "\t\t\t\t\t\t$.get(loc, function(data) {" + lineSeparator +
        "\t\t\t\t\t\t\t$('#content').replaceWith(data);" + lineSeparator +
        "\t\t\t\t\t\t\t$('#refreshError').addClass('hide');" + lineSeparator +
        "\t\t\t\t\t\t})" + lineSeparator +
        "\t\t\t\t\t\t.error(function() {" + lineSeparator +
        "\t\t\t\t\t\t\t $('#refreshError').removeClass('hide');\t\t\t\t\t\t" +
        lineSeparator +
        "\t\t\t\t\t\t});" + lineSeparator +
        "\t\t\t\t\t}" + lineSeparator +
        "\t\t\t\t\tsetInterval(reloadContent, ";

    /**
     * The leading "000" turns the refresh value from seconds into milliseconds: a refresh of 30
     * becomes setInterval(reloadContent, 30000). It also wires #retryRefresh to trigger an
     * immediate reload.
     */
    protected final String refreshScriptEnd =
        "000);" + lineSeparator +
        "\t\t\t\t\t" + lineSeparator +
        "\t\t\t\t\t$('#retryRefresh').click(function() {" + lineSeparator +
        "\t\t\t\t\t\treloadContent();" + lineSeparator +
        "\t\t\t\t\t\treturn false;" + lineSeparator +
        "\t\t\t\t\t});" + lineSeparator +
        "\t\t\t\t});\t\t" + lineSeparator +
        "\t        ";

    /**
     * Closes the script element opened by headResources, along with the head, then opens the body
     * and navbar and stops inside the brand link so the brand text can follow.
     */
    protected final String bodyNavbarStart =
        lineSeparator +
        "\t\t</script>" + lineSeparator +
        "        " + lineSeparator +
        "        " + lineSeparator +
        "    </head>" + lineSeparator +
        "    <body>" + lineSeparator +
        "" + lineSeparator +
        "    <div class=\"navbar navbar-fixed-top\">" + lineSeparator +
        "      <div class=\"navbar-inner\">" + lineSeparator +
        "        <div class=\"container\">" + lineSeparator +
        "          <a class=\"brand\" href=\"./\">";

    protected final String navbarBrandEnd =
        "</a>" + lineSeparator +
        "          <ul class=\"nav\">" + lineSeparator +
        "            <li><a href=\"./\">Error Logs</a></li>" + lineSeparator +
        "          </ul>" + lineSeparator +
        "        </div>" + lineSeparator +
        "      </div>" + lineSeparator +
        "    </div>" + lineSeparator +
        "    ";

    /**
     * Together with storeErrorLabel and storeErrorAlertEnd, this frames an error alert that shows
     * the store error's time, a line break, a bold label and the escaped message.
     */
    protected final String storeErrorAlertStart =
        lineSeparator +
        "\t\t<div class=\"alert alert-error\">" + lineSeparator +
        "\t\t\t";

    protected final String storeErrorLabel =
        "<br/>" + lineSeparator +
        "\t\t\t<strong>NorvoVan Store Error</strong>: ";

    protected final String storeErrorAlertEnd =
        lineSeparator +
        "\t\t</div>" + lineSeparator +
        "\t";

    protected final String indent = "    ";

    protected final String newlineOnly = lineSeparator;

    protected final String containerStart =
    		lineSeparator +
    		lineSeparator +
    		"<div class=\"container\">" + lineSeparator +
    		"" + lineSeparator +
    		"\t";

    /**
     * Opens the page header's h2; renderLogErrorBrief appends the escaped error message directly
     * after it.
     */
    protected final String pageHeaderStart =
    		lineSeparator +
    		"\t" + lineSeparator +
    		"\t<div class=\"page-header\">" + lineSeparator +
    		"\t\t<h2>";

    protected final String timestampSmallStart =
        " <small>@ ";

    /**
     * Closes the header and opens the "Logged:" paragraph, so the formatted date and time appended
     * next land inside it.
     */
    protected final String pageHeaderEnd =
        "</small></h2> " + lineSeparator +
        "\t</div>" + lineSeparator +
        "\t" + lineSeparator +
        "\t<p>Logged: ";

    protected final String space = " ";

    protected final String loggedParagraphEnd =
        "</p>" + lineSeparator +
        "" + lineSeparator +
        "\t";

    protected final String hostParagraphStart = "<p>Host: <em>";
    protected final String hostParagraphEnd = "</em></p>";

    protected final String detailsIndent = lineSeparator + "\t";

    protected final String urlParagraphStart = "<p>URL: <em>";
    protected final String urlParagraphEnd = "</em></p>";

    protected final String userIndent = "\t" + lineSeparator + "\t";

    protected final String userParagraphStart = "<p>User: <em>";
    protected final String userParagraphEnd = "</em></p>";

    /**
     * Opens the row and the nav-tabs list; the built-in and custom tab items follow, each trailed
     * by fixed whitespace.
     */
    protected final String tabsNavStart =
    		lineSeparator +
    		"\t" + lineSeparator +
    		"\t<div class=\"row\">" + lineSeparator +
    		"\t\t<div class=\"span12\">\t\t" + lineSeparator +
    		"\t\t\t" + lineSeparator +
            "\t\t\t<ul class=\"nav nav-tabs tabs\">" + lineSeparator +
    		"\t\t\t\t";

    protected final String contextTabItem = "<li class=\"active\"><a href=\"#context\" data-toggle=\"tab\">Context</a></li>";
    protected final String contextTabItemEnd = lineSeparator + "\t\t\t\t";

    protected final String stackTraceTabItem = "<li><a href=\"#trace\" data-toggle=\"tab\">Stack Trace</a></li>";
    protected final String stackTraceTabItemEnd = lineSeparator + "\t\t\t\t";

    protected final String appLogTabItem = "<li><a href=\"#log\" data-toggle=\"tab\">App Log</a></li>";
    protected final String appLogTabItemEnd = lineSeparator + "\t\t\t\t";

    /**
     * A custom tab item links to "#" plus the tab's HTML id, and the matching pane built from
     * customPaneStart uses that same id, which is what lets the Bootstrap tab plugin pair them.
     */
    protected final String customTabItemStart =
        lineSeparator +
        "\t\t\t\t\t\t<li><a href=\"#";

    protected final String customTabLinkMiddle = "\" data-toggle=\"tab\">";

    protected final String customTabItemEnd =
        "</a></li>" + lineSeparator +
        "\t\t\t\t\t";

    /**
     * Closes the tab list and opens the tab-content container that holds every pane.
     */
    protected final String tabsNavEnd =
        "\t\t\t\t" + lineSeparator +
        "\t\t\t</ul>" + lineSeparator +
        "\t\t\t<div id=\"my-tab-content\" class=\"tab-content\">" + lineSeparator +
        "\t\t\t" + lineSeparator +
        "\t\t\t\t";

    protected final String contextPaneStart =
        lineSeparator +
        "\t\t\t\t\t<div class=\"active tab-pane\" id=\"context\">" + lineSeparator +
        "\t\t\t\t\t\t";

    protected final String contextPaneEnd =
        lineSeparator +
        "\t\t\t\t\t</div>" + lineSeparator +
        "\t\t\t\t";

    protected final String tabPaneGap =
        lineSeparator +
        "\t\t\t\t" + lineSeparator +
        "\t\t\t\t";

    protected final String tracePaneStart =
        lineSeparator +
        "\t\t\t\t\t<div class=\"tab-pane\" id=\"trace\">" + lineSeparator +
        "\t\t\t\t\t\t<div class=\"logView\">";

    protected final String tracePaneEnd =
        "</div>" + lineSeparator +
        "\t\t\t\t\t</div>" + lineSeparator +
        "\t\t\t\t";

    protected final String logPaneGap =
        lineSeparator +
        "\t\t\t\t" + lineSeparator +
        "\t\t\t\t";

    protected final String logPaneStart =
        lineSeparator +
        "\t\t\t\t\t<div class=\"tab-pane\" id=\"log\">" + lineSeparator +
        "\t\t\t\t\t\tStart time: ";

    protected final String logPaneViewStart =
        "<br/>" + lineSeparator +
        "\t\t\t\t\t\t<div class=\"logView\">";

    protected final String logPaneEnd =
        "</div>" + lineSeparator +
        "\t\t\t\t\t</div>" + lineSeparator +
        "\t\t\t\t";

    protected final String customPaneGap =
        lineSeparator +
        "\t\t\t\t" + lineSeparator +
        "\t\t\t\t";

    /**
     * A custom pane is an outer div whose id is the tab's HTML id, wrapping an inner div with
     * class "tab-" plus the same id; customPaneEnd closes both.
     */
    protected final String customPaneStart =
        lineSeparator +
        "\t\t\t\t\t\t<div class=\"tab-pane\" id=\"";

    protected final String customPaneClassMiddle =
        "\">" + lineSeparator +
        "\t\t\t\t\t\t\t<div class=\"tab-";

    protected final String customPaneClose = "\">";

    protected final String customPaneEnd =
        "</div>" + lineSeparator +
        "\t\t\t\t\t\t</div>" + lineSeparator +
        "\t\t\t\t\t";

    /**
     * Closes tab-content, the span12 column, the row opened by tabsNavStart and the container
     * opened by containerStart, in that order.
     */
    protected final String tabContentEnd =
        lineSeparator +
        "\t\t\t\t\t\t\t\t" + lineSeparator +
        "\t\t\t</div>" + lineSeparator +
        "" + lineSeparator +
        "\t\t</div>" + lineSeparator +
        "\t</div>" + lineSeparator +
        "" + lineSeparator +
        "</div>" + lineSeparator;

    /**
     * Opens the footer's centred column, where each page note becomes a footnote paragraph before
     * footerEnd closes the body and html.
     */
    protected final String footerContainerStart =
        lineSeparator +
        "\t<div class=\"container\"><div class=\"row\"><div class=\"span10 offset1\">" + lineSeparator +
        "\t<p>&nbsp;</p>" + lineSeparator +
        "\t";

    protected final String footnoteStart = lineSeparator + "\t\t<p class=\"footnote\">";
    protected final String footnoteEnd = "</p>" + lineSeparator + "\t";
    protected final String footerEnd =
        lineSeparator +
        "\t<p>&nbsp;</p>" + lineSeparator +
        "\t</div></div></div>" + lineSeparator +
        "" + lineSeparator +
        "\t<footer class=\"footer\">" + lineSeparator +
        "      <div class=\"container\">" + lineSeparator +
        "        <p class=\"pull-right\">" + lineSeparator +
        "        \t<a href=\"http://docs.vendor.example/display/connector/Connector\" " +
        "target=\"lddocs\">Documentation</a>" + lineSeparator +
        "    \t</p>" + lineSeparator +
        "        <p>" + lineSeparator +
        "        \tPowered by <a href=\"http://www.vendor.example/connector/\" target=\"ldsite\">" +
        "NorvoVan Connector</a> library." + lineSeparator +
        "        </p>" + lineSeparator +
        "      </div>" + lineSeparator +
        "    </footer>" + lineSeparator +
        "" + lineSeparator +
        "</body>" + lineSeparator +
        "</html>";

    /**
     * Used as the tail of partial responses in place of the footer, so the console script arrives
     * with the replaced content.
     */
    protected final String consoleScriptTag = "<script src=\"../static/console.js\"></script>";
    
    /**
     * Expects a Map argument and casts without checking, so any other type fails with a
     * ClassCastException. Values are read by string key, except the classifier, and output is
     * assembled in a single buffer: head and navbar (full requests only), then content start, the
     * error brief and the page notes.
     */
    public String render(Object argument) {

        StringBuffer sb = new StringBuffer();
        Map argumentsMap = (Map)argument;

        ErrorLog e = (ErrorLog)argumentsMap.get("error");

        // The classifier is keyed by its fully qualified class name rather than a short literal
        // key.
        ErrorLogClassifier c = (ErrorLogClassifier)argumentsMap.get(ErrorLogClassifier.class.getName());

        HttpServletRequest request = (HttpServletRequest)argumentsMap.get("request");
        String projectName = (String)argumentsMap.get("projectName");
        String rssAccessPath = (String)argumentsMap.get("rssAccessPath");

        ErrorLogStore.LastStoreError storeError = (ErrorLogStore.LastStoreError)argumentsMap.get("storeError");

        // Partial requests get only the content, without the page head and navbar
        if (!isPartialRequest(request)) {

            sb.append(documentHeadStart);

            // A missing page title leaves the title element empty; when present, the value's
            // toString output is HTML-escaped.
            sb.append(argumentsMap.get("pageTitle") == null ? "" : escapeHtml(argumentsMap.get("pageTitle").toString()));

            sb.append(titleEnd);
            
            // The href is the context path, a slash, internalServletPath and rssAccessPath joined
            // with no further separator: "/app", "console/" and "rss" give "/app/console/rss".
            if (rssAccessPath != null) {
                sb.append(rssLinkStart);
                sb.append(request.getContextPath());
                sb.append(pathSeparator);
                sb.append(argumentsMap.get("internalServletPath"));
                sb.append(rssAccessPath);
                sb.append(rssLinkEnd);
            }

            sb.append(headResources);

            // The highlight terms are appended as given, so the value must already be valid
            // JavaScript array content.
            Object hlTerms = argumentsMap.get("hlTermsArray");

            if (hlTerms != null) {
                sb.append(hlTermsStart);
                sb.append(hlTerms);
                sb.append(hlTermsEnd);
            }

            sb.append(headScriptStart);

            // Any non-null refresh value enables polling, and it is written as the seconds part of
            // the interval.
            Object refresh = argumentsMap.get("refresh");

            if (refresh != null) {
                sb.append(refreshScriptStart);
                sb.append(refresh);
                sb.append(refreshScriptEnd);
            }

            sb.append(bodyNavbarStart);
            // Falls back to a fixed brand label when "consoleBrand" is absent.
            sb.append(argumentsMap.get("consoleBrand") != null ? argumentsMap.get("consoleBrand") : "NorvoVan Console");
            sb.append(navbarBrandEnd);


            // The alert is shown only on full pages; partial refreshes of #content never include
            // it.
            if (storeError != null) {
                sb.append(storeErrorAlertStart);
                sb.append(storeError.getTime());
                sb.append(storeErrorLabel);
                sb.append(escapeHtml(storeError.getMessage()));
                sb.append(storeErrorAlertEnd);
            }

            sb.append(indent);
        }
        // Everything from here on is written for both full and partial requests, which makes it
        // the content that the refresh script swaps in.
        sb.append(newlineOnly);
        sb.append(containerStart);
        // renderContentStart receives the whole argument map, and its output sits between the
        // container opening and the error header.
        sb.append(renderContentStart(argumentsMap));
        renderLogErrorBrief(e, c, sb, argument);
        pageNotes(sb, argumentsMap);

        return sb.toString();
    }

    /**
     * Finishes the page: on full requests it writes the footer with one escaped footnote per entry
     * of "pageNotes", each cast to String; on partial requests it writes only the console script
     * tag.
     */
    private void pageNotes(StringBuffer sb, Map argument) {

        List pageNotes = (List)argument.get("pageNotes");
        HttpServletRequest request = (HttpServletRequest)argument.get("request");

        if (!isPartialRequest(request)) {
            sb.append(footerContainerStart);
            // Runs only on the full-page branch, so a partial request never reads the notes list.
            for (Object pageNote : pageNotes) {
                sb.append(footnoteStart);
                sb.append(escapeHtml((String)pageNote));
                sb.append(footnoteEnd);
            }
            sb.append(footerEnd);
        }
        else {
        	sb.append(consoleScriptTag);
        }
    }

    /**
     * Writes the header, the detail paragraphs and then the tab navigation and panes, with each
     * built-in tab and its pane guarded by the same predicate (hasContext, hasStackTrace,
     * hasAppLog) so items and panes stay paired. Custom tabs come from the "tabs" map, whose keys
     * supply the labels and ids and whose values supply the pane bodies.
     */
    private void renderLogErrorBrief(ErrorLog e, ErrorLogClassifier c, StringBuffer sb, Object argument) {

        // Brief Header
        sb.append(pageHeaderStart);
        // An empty message is replaced by a placeholder, passed to TextUtil.truncate with a limit
        // of 200, and only then escaped, so the limit applies to raw text and escaped entities can
        // make the output longer.
        sb.append(escapeHtml(TextUtil.truncate(defaultIfEmpty(e.getMessage(),"[no message text]"), 200)));

        sb.append(timestampSmallStart);
        sb.append(escapeHtml(e.getHost()));
        sb.append(pageHeaderEnd);
        sb.append(formatDate(e.getTime()));
        sb.append(space);
        sb.append(formatTime(e.getTime()));
        sb.append(loggedParagraphEnd);
        // The host always appears after "@" in the header, but the separate Host paragraph is
        // written only when TextUtil.isEmpty reports it non-empty.
        if (!TextUtil.isEmpty(e.getHost())) {
            sb.append(hostParagraphStart);
            sb.append(escapeHtml(e.getHost()));
            sb.append(hostParagraphEnd);
        }
        sb.append(detailsIndent);
        if (!TextUtil.isEmpty(e.getUrl())) {
            sb.append(urlParagraphStart);
            sb.append(escapeHtml(e.getUrl()));
            sb.append(urlParagraphEnd);
        }
        sb.append(userIndent);
        // The user is tested only for null, not with TextUtil.isEmpty as host and URL are, so an
        // empty-string user still gets a User paragraph.
        if (e.getUser() != null) {
            sb.append(userParagraphStart);
            sb.append(escapeHtml(e.getUser()));
            sb.append(userParagraphEnd);
        }

        sb.append(tabsNavStart);

      // Only the context tab and pane carry the "active" class, so when there is no context, none
      // of the built-in tabs starts selected.
      if (hasContext(e)) {
         sb.append(contextTabItem);
      }

      // The trailing whitespace fragments are appended whether or not their tab is, which keeps
      // the layout identical in both cases.
      sb.append(contextTabItemEnd);

      if (hasStackTrace(e)) {
        sb.append(stackTraceTabItem);
      }

      sb.append(stackTraceTabItemEnd);

      if (hasAppLog(e)) {
        sb.append(appLogTabItem);
      }
      sb.append(appLogTabItemEnd);

        // Tabs
        Map<String, String> tabs = (Map<String, String>)((Map)argument).get("tabs");
        // Each key is used twice: run through toHtmlId for the link target and escaped for the
        // visible label.
        if (tabs != null) {
        	for (Map.Entry<String, String> tab : tabs.entrySet()) {
                sb.append(customTabItemStart);
                sb.append(toHtmlId(tab.getKey()));
                sb.append(customTabLinkMiddle);
                sb.append(escapeHtml(tab.getKey()));
                sb.append(customTabItemEnd);
        	}
        }

        // The nav list must be closed and tab-content opened before any pane is written, since the
        // panes are children of that container.
        sb.append(tabsNavEnd);

      // Context Pane
      if (hasContext(e)) {
        // renderContext produces the pane body; unlike the App Log start time, its output is
        // appended without escaping here.
        sb.append(contextPaneStart);
        sb.append(renderContext(e));
        sb.append(contextPaneEnd);
      }

      // Stack Trace Pane
    	sb.append(tabPaneGap);
      // The stack trace is placed inside a logView div, the same wrapper the App Log pane uses for
      // its entries.
      if (hasStackTrace(e)) {
        sb.append(tracePaneStart);
        sb.append(renderStackTrace(e));
        sb.append(tracePaneEnd);
      }

      // App Log Pane
    	sb.append(logPaneGap);
      // The start time is escaped on its own before the log view opens; renderAppLog output
      // follows inside the logView div.
      if (hasAppLog(e)) {
          sb.append(logPaneStart);
          sb.append(escapeHtml(appLogStartTime(e)));
      		sb.append(logPaneViewStart);

              sb.append(renderAppLog(e));

              sb.append(logPaneEnd);
          }

        // Custom Panes
        sb.append(customPaneGap);
            // This walks the same map a second time, so the pane order follows the nav item order
            // as long as the map's iteration order does not change between the two loops.
            if (tabs != null ) {
                for (Map.Entry<String, String> tab : tabs.entrySet()) {
                	sb.append(customPaneStart);
                    sb.append(toHtmlId(tab.getKey()));
                    sb.append(customPaneClassMiddle);
                    sb.append(toHtmlId(tab.getKey()));
                    sb.append(customPaneClose);
                	// The pane body is inserted without escaping, so tab values must already be
                	// HTML.
                	sb.append(tab.getValue());
                	sb.append(customPaneEnd);
                }
            }

        // Closes every element opened since containerStart, so pageNotes can then begin the footer
        // at the top level of the body.
        sb.append(tabContentEnd);
    }
}
