/*
 * Builds an HTML page listing error logs as one string, by appending fixed markup fragments held
 * in fields and filling the gaps with values taken from a parameter map. The render method reads
 * the request, store, results page, classifier, titles, paging markup and notes from that map,
 * then writes the fragments strictly in document order. Every fragment field embeds lineSeparator,
 * which is fixed when an instance is constructed. Full requests get the document head, navbar,
 * store-error alert and footer around the content. Partial requests get only the content container
 * followed by the console script tag. Inside the container comes either a category filter summary
 * or a date-range form, then a table of the current page of logs or a no-results message.
 */
package norvovan.repackaged;

import com.norvovan.connector.ErrorLog;
import com.norvovan.connector.ErrorLogClassifier;
import com.norvovan.connector.ErrorLogStore;
import com.norvovan.connector.ResultsPage;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Console page listing error logs, generated and shown to the console user,
 * with an optional category or date range filter and paging.
 * 
 * Uses Twitter bootstrap layout with standard "fixed top" menu bar
 * and content container marked with "container" CSS class. 
 */
public class ErrorLogPage extends BasePage {
    
    /**
     * Static and read only while an instance is being initialised, so setting it changes the
     * separator of pages constructed afterwards, not of instances that already exist; null falls
     * back to the system property.
     */
    protected static String lineSeparatorOverride;
    
    /**
     * Must stay the first instance field: initialisers run in declaration order, and a fragment
     * declared above it would read null and concatenate the text "null" wherever a separator
     * belongs.
     */
    public final String lineSeparator = lineSeparatorOverride == null ?
                                    System.getProperties().getProperty("line.separator") :
                                    lineSeparatorOverride;

    /**
     * Ends inside the title element; render appends the escaped pageTitle, or nothing when it is
     * absent, and then titleEnd closes the element.
     */
    protected final String documentHeadStart = 
            "<!DOCTYPE html>" + lineSeparator +
            "<html lang=\"en\">" + lineSeparator +
            "    <head>" + lineSeparator +
            "    \t<meta charset=\"utf-8\">" + lineSeparator +
            "        <title>";
    protected final String titleEnd = "</title>            " + lineSeparator + 
            "        <META NAME=\"ROBOTS\" CONTENT=\"NOINDEX, NOFOLLOW\" />" + lineSeparator + 
            "        ";
    
    /**
     * The href is the context path, this separator, internalServletPath and rssPath in that order,
     * with no separator between the last two. For example, context "/app", servlet path "console/"
     * and RSS path "feed" give "/app/console/feed".
     */
    protected final String rssLinkStart = lineSeparator + "        \t<link rel=\"alternate\" type=\"application/rss+xml\" title=\"RSS\" href=\"";
    protected final String rssLinkPathSeparator = "/";
    protected final String rssLinkEnd = "\"/>        ";
    
    /**
     * Leaves a script element open at its end; the optional highlight terms and refresh script are
     * written inside it, and bodyNavbarStart closes it. The "../static/" paths are relative, so
     * they resolve against the URL the page is served under.
     */
    protected final String headResources = lineSeparator + "        " + lineSeparator + 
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
            "\t\t<link rel=\"stylesheet\" type=\"text/css\" href=\"../static/bootstrap/app/console.css\">" + lineSeparator +
            "\t\t<link rel=\"stylesheet\" type=\"text/css\" href=\"../static/bootstrap/app/responsive.css\">" + lineSeparator +
            "\t\t" + lineSeparator + 
            "\t\t<script src=\"../static/jquery-1.7.1.min.js\"></script>" + lineSeparator + 
            "        " + lineSeparator + 
            "\t\t<link rel=\"stylesheet\" type=\"text/css\" media=\"screen\" href=\"../static/jqueryui/css/ui-lightness/jquery-ui-1.8.12.custom.css\" />" + lineSeparator +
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
     * The hlTermsArray value is appended through its toString, unescaped, between the brackets, so
     * it must already be valid JavaScript array elements.
     */
    protected final String hlTermsStart = lineSeparator + "\t\t\t\tdocument.hlTerms = [ ";
    protected final String hlTermsEnd = " ];" + lineSeparator + 
            "\t\t\t";
    
    protected final String headScriptStart = lineSeparator + 
            "\t\t\t" + lineSeparator +
            "\t        ";
    /**
     * Splits the setInterval call around the refresh value, which therefore counts seconds:
     * refreshScriptEnd starts with "000", so a refresh of 30 becomes 30000 milliseconds. Each tick
     * fetches the current URL and replaces the element with id "content", the div opened by
     * containerStart.
     */
    protected final String refreshScriptStart = lineSeparator + "\t\t\t\t$(function() {" + lineSeparator +
            "\t\t\t\t\tfunction reloadContent() {" + lineSeparator +
            "\t\t\t\t\t\tvar loc = window.location.href;" + lineSeparator +
            "\t\t\t\t\t\t$.get(loc, function(data) {" + lineSeparator +
            "\t\t\t\t\t\t\t$('#content').replaceWith(data);" + lineSeparator +
            "\t\t\t\t\t\t\t$('#refreshError').addClass('hide');" + lineSeparator +
            "\t\t\t\t\t\t})" + lineSeparator +
            "\t\t\t\t\t\t.error(function() {" + lineSeparator +
            "\t\t\t\t\t\t\t $('#refreshError').removeClass('hide');\t\t\t\t\t\t" + lineSeparator + 
            "\t\t\t\t\t\t});" + lineSeparator +
            "\t\t\t\t\t}" + lineSeparator +
            "\t\t\t\t\tsetInterval(reloadContent, ";
    /**
     * Besides closing the interval call, wires the retryRefresh button from pageHeaderStart to run
     * one reload at once and to cancel the link's default action.
     */
    protected final String refreshScriptEnd = "000);" + lineSeparator +
            "\t\t\t\t\t" + lineSeparator +
            "\t\t\t\t\t$('#retryRefresh').click(function() {" + lineSeparator +
            "\t\t\t\t\t\treloadContent();" + lineSeparator +
            "\t\t\t\t\t\treturn false;" + lineSeparator +
            "\t\t\t\t\t});" + lineSeparator +
            "\t\t\t\t});\t\t" + lineSeparator + 
            "\t        ";
    
    /**
     * Closes the script element opened by headResources, ends the head, and leaves the brand
     * anchor open for the consoleBrand text.
     */
    protected final String bodyNavbarStart = lineSeparator + 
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
    protected final String navbarBrandEnd = "</a>" + lineSeparator +
            "          <ul class=\"nav\">" + lineSeparator +
            "            <li><a href=\"./\">Error Logs</a></li>" + lineSeparator +
            "          </ul>" + lineSeparator +
            "        </div>" + lineSeparator +
            "      </div>" + lineSeparator +
            "    </div>" + lineSeparator +
            "    ";
    
    /**
     * The alert shows the store error time, then a label, then the escaped message; all three
     * fragments are used only when a storeError entry is present.
     */
    protected final String storeErrorAlertStart = lineSeparator + 
            "\t\t<div class=\"alert alert-error\">" + lineSeparator +
            "\t\t\t";
    protected final String storeErrorLabel = "<br/>" + lineSeparator + 
            "\t\t\t<strong>NorvoVan Store Error</strong>: ";
    protected final String storeErrorAlertEnd = lineSeparator +
            "\t\t</div>" + lineSeparator +
            "\t";
    protected final String indent = "    ";
    
    /**
     * The id "content" is the target the refresh script replaces, and containerEnd closes this div
     * in both the full and the partial mode.
     */
    protected final String containerStart = lineSeparator + lineSeparator +
            "<div class=\"container\" id=\"content\">" + lineSeparator +
            "" + lineSeparator +
            "\t";
    
    /**
     * The refreshError alert starts with the "hide" class; the refresh script removes that class
     * when a reload fails and adds it back after a successful one.
     */
    protected final String pageHeaderStart = lineSeparator +
            "\t" + lineSeparator +
            "\t<div class=\"alert alert-block alert-error hide\" id=\"refreshError\">" + lineSeparator +
            "\t\tThe was an error getting new data from server." + lineSeparator +
            "\t\t<span class=\"btn\" id=\"retryRefresh\"><i class=\"icon-refresh\"></i> Re-try now</span>" + lineSeparator +
            "\t</div>" + lineSeparator +
            "\t" + lineSeparator +
            "\t<div class=\"page-header\">" + lineSeparator +
            "\t\t";
    
    /**
     * Composes the same href as the head's RSS link, but as a visible anchor inside the page
     * header, so it is written for partial requests too.
     */
    protected final String rssAnchorStart = lineSeparator +
            "\t\t\t<span class=\"pull-right\">" + lineSeparator +
            "\t\t\t\t<a href=\"";
    protected final String rssAnchorPathSeparator = "/";
    protected final String rssAnchorEnd = "\">RSS</a>" + lineSeparator +
            "\t\t\t</span>        ";
    
    protected final String headingStart = lineSeparator +
            "\t\t<h1>Error logs " + lineSeparator +
            "\t\t\t";
    protected final String projectNameStart = "<small>";
    protected final String projectNameEnd = "</small>";
    protected final String pageHeaderEnd = lineSeparator +
            "\t\t</h1>" + lineSeparator +
            "\t</div>" + lineSeparator +
            "\t" + lineSeparator +
            "\t";
    
    /**
     * Opens a well with a close link to "home" and a table that gets one row per selected
     * category.
     */
    protected final String categoryFilterStart = lineSeparator +
            "\t\t\t\t<div class=\"well\">" + lineSeparator +
            "\t\t\t\t<a class=\"close\" href=\"home\">\u00d7</a>" + lineSeparator +
            "\t\t\t\t<table class=\"table table-condensed borderless-table searchfilter-table\"><tbody>";
    
    /**
     * The th of every row is left open; only the first row writes categoryFilterLabel into it, so
     * later rows keep an empty header cell.
     */
    protected final String categoryFilterRowStart = lineSeparator +
            "\t\t\t\t\t<tr>" + lineSeparator +
            "\t\t\t\t\t\t<th>";
    
    protected final String categoryFilterLabel = "Filter by";
    
    protected final String categoryTitleCellStart = "</th>" + lineSeparator + 
            "\t\t\t\t\t\t<td>";
    
    protected final String categoryValueCellStart = ":</td>" + lineSeparator +
            "\t\t\t\t\t\t<td>" + lineSeparator +
            "\t\t\t\t\t\t\t";
    protected final String categoryFilterRowEnd = lineSeparator + 
            "\t\t\t\t\t\t</td>" + lineSeparator + 
            "\t\t\t\t\t</tr>" + lineSeparator + 
            "\t\t\t\t\t";
    protected final String categoryFilterEnd = "</tbody></table></div>";
    
    /**
     * The class list after "well " is filled with "" or "hide", which decides whether the form is
     * visible when the page loads.
     */
    protected final String dateFilterStart = lineSeparator +  
            "\t\t\t<div class=\"well ";
    /**
     * The form submits by GET to "find" with a hidden kind=daterange field; the span class after
     * it receives "error" when fromDateError is set.
     */
    protected final String dateFilterFormStart = "\" id=\"filterForm\">" + lineSeparator +
            "\t\t\t\t<a class=\"close\" href=\"home\">\u00d7</a>" + lineSeparator +
            "\t\t\t\t<form method=\"GET\" action=\"find\" class=\"form-inline\">" + lineSeparator +
            "\t\t\t\t\t<input type=\"hidden\" name=\"kind\" value=\"daterange\"/>" + lineSeparator +
            "\t\t\t\t\tFilter to date range:" + lineSeparator +
            "\t\t\t\t\t<span class=\"control-group ";
    /**
     * The class after "span2 " repeats the same error class, so both the group and the input get
     * marked.
     */
    protected final String fromDateInputStart = "\">" + lineSeparator + 
            "\t\t\t\t\t\t<input class=\"span2 ";
    protected final String fromDateValueStart = "\" type=\"text\" name=\"fromDate\" id=\"fromDate\" " + lineSeparator +
            "\t\t\t\t\t\t\tvalue=\"";
    /**
     * Closes the from-date input and opens the to-date group, whose class takes toErrorClass.
     */
    protected final String toDateGroupStart = "\" placeholder=\"yyyy-MM-dd (optional)\">" + lineSeparator +
            "\t\t\t\t\t</span>" + lineSeparator +
            "\t\t\t\t\tto" + lineSeparator +
            "\t\t\t\t\t<span class=\"control-group ";
    protected final String toDateInputStart = "\">" + lineSeparator +
            "\t\t\t\t\t\t<input class=\"span2 ";
    protected final String toDateValueStart = "\" type=\"text\" name=\"toDate\" id=\"toDate\" " + lineSeparator +
            "\t\t\t\t\t\t\tvalue=\"";
    /**
     * Closes the to-date input and the whole form; the fields are named fromDate and toDate, the
     * same names render reads back from the request.
     */
    protected final String dateFilterEnd = "\" placeholder=\"yyyy-MM-dd (optional)\">" + lineSeparator +
            "\t\t\t\t\t</span>" + lineSeparator +
            "\t\t\t\t\t<input type=\"submit\" class=\"btn btn-primary\" value=\"Go\">" + lineSeparator +
            "\t\t\t\t</form>" + lineSeparator +
            "\t\t\t</div>" + lineSeparator + 
            "\t\t\t";
    
    protected final String filterGap = lineSeparator + 
            "\t" + lineSeparator +
            "\t";
    protected final String listGap = lineSeparator + 
            "\t" + lineSeparator +
            "\t";
    /**
     * Written in place of the whole list row when there is no results page or its total count is
     * zero.
     */
    protected final String noErrorLogs = lineSeparator +
            "\t" + lineSeparator +
            "\t\t<strong>No error logs found.</strong>" + lineSeparator +
            "\t" + lineSeparator +
            "\t";
    
    //row 1
    protected final String listRowStart = lineSeparator +
            "\t\t<div class=\"row\">" + lineSeparator +
            "\t\t\t<div class=\"span12\">" + lineSeparator +
            "\t\t\t" + lineSeparator +
            "\t\t\t\t";
    /**
     * Offered only when the store supports date-range search, the date pane is hidden and no
     * category filter is in use.
     */
    protected final String showFilterFormLink = lineSeparator +
            "\t\t\t\t\t<p class=\"pull-right\"><a href=\"#\" id=\"showFilterForm\">Filter by date</a></p>" + lineSeparator +
            "\t\t\t\t";
    protected final String pageInfoGap = lineSeparator + 
            "\t\t\t\t" + lineSeparator +
            "\t\t\t\t";
    /**
     * Followed by first index, pageRangeSeparator, last index, pageTotalStart and the total count;
     * for example 21, 40 and 57 read "Showing 21-40 of 57".
     */
    protected final String pageInfoStart = lineSeparator + 
            "\t\t\t\t\t<p>Showing <strong>";
    protected final String pageRangeSeparator = "-";
    protected final String pageTotalStart = "</strong>" + lineSeparator +
            "\t\t\t\t\tof <strong>";
    protected final String pageInfoEnd = "</strong></p>" + lineSeparator +
            "\t\t\t\t";
    
    protected final String pagingGap = lineSeparator + 
            "\t\t\t\t" + lineSeparator + 
            "\t\t\t\t";
    /**
     * Wraps the elogsPaging markup, which is appended as given and written both above and below
     * the table.
     */
    protected final String pagingStart = lineSeparator + 
            "\t\t\t\t\t";
    protected final String pagingEnd = lineSeparator +
            "\t\t\t\t";
    
    /**
     * The Code and Type headers sit inside an HTML comment. errorCodeCellStart opens the matching
     * comment in each row and errorCellStart closes it, so every row shows six cells: Host,
     * Request, Response, Error, User and Time.
     */
    protected final String tableStart = lineSeparator +
            "\t\t\t\t" + lineSeparator +
            "\t\t\t\t<table class=\"table table-bordered table-striped table-condensed\">" + lineSeparator + 
            "\t\t\t\t\t<thead>" + lineSeparator + 
            "\t\t\t\t\t\t<tr>" + lineSeparator + 
            "\t\t\t\t\t\t\t<th>Host</th>" + lineSeparator +
            "\t\t\t\t\t\t\t<th>Request</th>" + lineSeparator +
            "\t\t\t\t\t\t\t<th>Response</th>" + lineSeparator +
            "\t\t\t\t\t\t\t<!--<th>Code</th>" + lineSeparator + 
            "\t\t\t\t\t\t\t<th>Type</th>-->" + lineSeparator +
            "\t\t\t\t\t\t\t<th>Error</th>" + lineSeparator +
            "\t\t\t\t\t\t\t<th>User</th>" + lineSeparator +
            "\t\t\t\t\t\t\t<th>Time</th>" + lineSeparator +
            "\t\t\t\t\t\t</tr>" + lineSeparator +
            "\t\t\t\t\t</thead>" + lineSeparator +
            "\t\t\t\t\t<tbody>" + lineSeparator +
            "\t\t\t\t\t";
    
    /**
     * Opens the row and the Host cell.
     */
    protected final String rowStart = lineSeparator + 
            "\t\t\t\t\t\t<tr>" + lineSeparator +
            "\t\t\t\t\t\t\t<td>";
    
    /**
     * Closes the host cell and opens the request cell's first div, which receives the request
     * method; divSeparator then starts the div for the request summary.
     */
    protected final String requestCellStart = "</td>" + lineSeparator + 
            "\t\t\t\t\t\t\t<td>" + lineSeparator + 
            "\t\t\t\t\t\t\t\t<div>";
    protected final String divSeparator = "</div>" + lineSeparator +
            "\t\t\t\t\t\t\t\t<div>";
    
    /**
     * Ends the summary div and the request cell, then opens the first div of the response cell.
     */
    protected final String responseCellStart = "</div>" + lineSeparator + 
            "\t\t\t\t\t\t\t</td>" + lineSeparator +
            "\t\t\t\t\t\t\t<td>" + lineSeparator +
            "\t\t\t\t\t\t\t\t<div>";
    protected final String divEnd = "</div>" + lineSeparator +
            "\t\t\t\t\t\t\t\t";
    
    /**
     * The optional response-code div; its class comes from responseCodeCssClass and its text is
     * the parsed code.
     */
    protected final String codeDivStart = lineSeparator + 
            "\t\t\t\t\t\t\t\t\t\t<div class=\"";
    protected final String codeDivClose = "\">";
    protected final String codeDivEnd = "</div>" + lineSeparator + 
            "\t\t\t\t\t\t\t\t\t";
    /**
     * Closes the response cell and starts the commented-out code cell, so the error code is in the
     * markup but not displayed.
     */
    protected final String errorCodeCellStart = lineSeparator +
            "\t\t\t\t\t\t\t</td>" + lineSeparator +
            "\t\t\t\t\t\t\t<!--<td>";
    protected final String typeCellStart = "</td>" + lineSeparator + 
            "\t\t\t\t\t\t\t<td>";
    /**
     * Ends the hidden cells and opens the Error cell with an anchor whose href is the error
     * details link.
     */
    protected final String errorCellStart = "</td>-->" + lineSeparator +
            "\t\t\t\t\t\t\t<td>" + lineSeparator + 
            "\t\t\t\t\t\t\t\t<div class=\"errorTitle\"><a href=\"";
    protected final String errorLinkClose = "\">";
    protected final String errorLinkEnd = "</a></div>" + lineSeparator +
            "\t\t\t\t\t\t\t\t";
    
    /**
     * Optional URL line under the error title, written only when the log has a non-empty URL.
     */
    protected final String urlDivStart = lineSeparator +
            "\t\t\t\t\t\t\t\t\t<div class=\"url\">";
    protected final String urlDivEnd = "</div>" + lineSeparator + "\t\t\t\t\t\t\t\t";
    protected final String snippetGap = lineSeparator +
            "\t\t\t\t\t\t\t\t";
    /**
     * Optional log snippet div, written only when the log has a non-empty snippet.
     */
    protected final String logSnippetStart = " " + lineSeparator +
            "\t\t\t\t\t\t\t\t\t<div class=\"logSnippet\">";
    protected final String logSnippetEnd = "</div>" + lineSeparator +
            "\t\t\t\t\t\t\t\t";
    
    /**
     * Closes the Error cell and opens the User cell.
     */
    protected final String userCellStart = lineSeparator +
            "\t\t\t\t\t\t\t</td>" + lineSeparator +
            "\t\t\t\t\t\t\t<td>";
    protected final String timeCellStart = "</td>" + lineSeparator +
            "\t\t\t\t\t\t\t<td>";
    /**
     * Puts the date and the time of the log on separate lines in the Time cell.
     */
    protected final String dateTimeSeparator = "<br/>";
    protected final String rowEnd = "</td>" + lineSeparator + 
            "\t\t\t\t\t\t</tr>" + lineSeparator +
            "\t\t\t\t\t";
    /**
     * Closes the table body and the table.
     */
    protected final String tableEnd = lineSeparator + 
            "\t\t\t\t\t</tbody>" + lineSeparator +
            "\t\t\t\t</table>" + lineSeparator +
            "\t\t\t\t" + lineSeparator + 
            "\t\t\t\t";
    
    protected final String bottomPagingStart = lineSeparator +
            "\t\t\t\t\t";
    protected final String bottomPagingEnd = lineSeparator + 
            "\t\t\t\t";
    
    /**
     * Closes the span12 column and the row opened by listRowStart.
     */
    protected final String listRowEnd = lineSeparator +
            "\t\t\t\t" + lineSeparator +
            "\t\t\t</div>" + lineSeparator +
            "\t\t</div>" + lineSeparator +
            "\t";
    
    protected final String containerEnd = lineSeparator+ 
            "</div>" + lineSeparator;
    
    /**
     * Opens the footer column; footnotes are placed between this fragment and footerEnd.
     */
    protected final String footerContainerStart = lineSeparator + 
            "\t<div class=\"container\"><div class=\"row\"><div class=\"span10 offset1\">" + lineSeparator +
            "\t<p>&nbsp;</p>" + lineSeparator +
            "\t";
    
    protected final String footnoteStart = lineSeparator +
            "\t\t<p class=\"footnote\">";
    protected final String footnoteEnd = "</p>" + lineSeparator +
            "\t";
    protected final String footerEnd = lineSeparator + 
            "\t<p>&nbsp;</p>" + lineSeparator + 
            "\t</div></div></div>" + lineSeparator +
            "" + lineSeparator +
            "\t<footer class=\"footer\">" + lineSeparator +
            "      <div class=\"container\">" + lineSeparator +
            "        <p class=\"pull-right\">" + lineSeparator + 
            "        \t<a href=\"http://docs.vendor.example/display/connector\" target=\"lddocs\">Documentation</a>" + lineSeparator +
            "    \t</p>" + lineSeparator + 
            "        <p>" + lineSeparator +
            "        \tPowered by <a href=\"http://www.vendor.example/connector/\" target=\"ldsite\">NorvoVan Connector</a> library." + lineSeparator +
            "        </p>" + lineSeparator + 
            "      </div>" + lineSeparator +
            "    </footer>" + lineSeparator +
            "" + lineSeparator +
            "</body>" + lineSeparator +
            "</html>";
    
    /**
     * Appended alone for partial requests; it is the same tag that headResources loads in a full
     * page.
     */
    protected final String consoleScript = "<script src=\"../static/console.js\"></script>";
    
    /**
     * Expects the argument to be a Map, otherwise the cast throws ClassCastException. The request
     * and store entries are required, since methods are called on them unconditionally; the other
     * entries are optional unless noted below.
     */
    public String render(Object argument) {
        // One buffer gathers the whole page; fragments are appended in document order and turned
        // into a single string at the end.
        StringBuffer outs = new StringBuffer();
        
        Map params = (Map)argument;
        
        ErrorLog error = (ErrorLog)params.get("error");
        // The classifier is looked up under its fully qualified class name rather than a short
        // key.
        ErrorLogClassifier cat = (ErrorLogClassifier)params.get(ErrorLogClassifier.class.getName());
        HttpServletRequest req = (HttpServletRequest)params.get("request");
        String projectName = (String)params.get("projectName");
        String rssPath = (String)params.get("rssAccessPath");
        // When present, this drives the error alert that full pages show under the navbar.
        ErrorLogStore.LastStoreError storeException = (ErrorLogStore.LastStoreError)params.get("storeError");
        
        //page head and menu bar are left out for partial requests
        if (!isPartialRequest(req)) {
            // Head, title, RSS link, scripts, navbar and store alert are written only for full
            // pages.
            outs.append(documentHeadStart);
            // A missing pageTitle gives an empty title; a present one is converted with toString
            // and then escaped.
            outs.append(params.get("pageTitle") != null ? escapeHtml((params.get("pageTitle").toString())) : "");
            outs.append(titleEnd);
            
            // The RSS link is written only when rssAccessPath is set; req must then be non-null
            // for getContextPath.
            if (rssPath != null) {
                outs.append(rssLinkStart);
                outs.append(req.getContextPath());
                outs.append(rssLinkPathSeparator);
                outs.append(params.get("internalServletPath"));
                outs.append(rssPath);
                outs.append(rssLinkEnd);
            }
            
            // headResources leaves a script element open; the highlight terms and refresh script
            // written next go inside it.
            outs.append(headResources);
            Object hlTermsArray = params.get("hlTermsArray"); 
            if (hlTermsArray != null) {
                outs.append(hlTermsStart);
                outs.append(hlTermsArray);
                outs.append(hlTermsEnd);
            }
            
            outs.append(headScriptStart);
            
            // The refresh value is written between the two script halves as given, so it must be a
            // whole number of seconds for the resulting setInterval delay.
            Object refreshValue = params.get("refresh");
            if (refreshValue != null) {
                outs.append(refreshScriptStart);
                outs.append(refreshValue);
                outs.append(refreshScriptEnd);
            }
            
            // Closes the head script and begins the body; a null consoleBrand falls back to the
            // default brand text.
            outs.append(bodyNavbarStart);
            outs.append(params.get("consoleBrand") != null ? 
                    params.get("consoleBrand") : "NorvoVan Console");
                    
            outs.append(navbarBrandEnd);
            
            // The time is appended as it is, while only the message is passed through escapeHtml.
            if (storeException != null) {
                outs.append(storeErrorAlertStart);
                outs.append(storeException.getTime());
                outs.append(storeErrorLabel);
                outs.append(escapeHtml(storeException.getMessage()));
                outs.append(storeErrorAlertEnd);
            }
            outs.append(indent);
        }
        
        // The content container is written in both modes, and the output of renderContentHeader
        // comes right after it, ahead of the page header.
        outs.append(containerStart);
        outs.append(renderContentHeader(params));
        outs.append(pageHeaderStart);
        
        if (rssPath != null) {
            outs.append(rssAnchorStart);
            outs.append(req.getContextPath());
            outs.append(rssAnchorPathSeparator);
            outs.append(params.get("internalServletPath"));
            outs.append(rssPath);
            outs.append(rssAnchorEnd);
        }
        
        outs.append(headingStart);
        // The project name goes inside a small element after the heading text, only when one is
        // given.
        if (projectName != null) {
            outs.append(projectNameStart);
            outs.append(escapeHtml(projectName));
            outs.append(projectNameEnd);
        }
        outs.append(pageHeaderEnd);
        
        //get filter data
        ErrorLogStore store = (ErrorLogStore)params.get("store");
        // The store must be present, since this call would throw on null; its answer only decides
        // whether the "Filter by date" link is offered.
        boolean dateSearchSupported = store.isAvailable(ErrorLogStore.Feature.FIND_IN_DATE_RANGE);
        String dateFromFilter = req.getParameter("fromDate");
        // A fromDateError or toDateError entry of any value marks the matching date group and
        // input with the "error" class.
        String fromErrorClass = params.get("fromDateError") != null ? "error" : "";
        String dateToFilter = req.getParameter("toDate");
        String toErrorClass = params.get("toDateError") != null ? "error" : "";
        // The pane shows whenever either date parameter is present at all, even empty: a query
        // "?fromDate=" yields "" rather than null, so the class stays empty and the form is
        // visible.
        String filterPaneDisplay = (dateFromFilter != null || dateToFilter != null) ? "" : "hide";
        
        // The category summary needs both a classifier and a showCatFilter entry; otherwise the
        // date form is written instead.
        boolean filterCategories = (cat != null && params.get("showCatFilter") != null);
        if (filterCategories) {
            // Each "cat" value is a category index, and its filter value is read from the
            // parameter "cs" plus that index. For example "?cat=2&cs2=Timeout" gives one row with
            // the title of category 2 and the value Timeout. Without any cat parameter neither the
            // summary nor the date form is written.
            String[] catIndices = req.getParameterValues("cat");
            if (catIndices != null) {
                outs.append(categoryFilterStart);
                boolean first = true;
                for (int i=0;i<catIndices.length;i++) {
                    String filterKey = "cs" + catIndices[i];
                    String filterVal = req.getParameter(filterKey);
                    outs.append(categoryFilterRowStart);
                    if (first) {
                        outs.append(categoryFilterLabel);
                        first = false;
                    }
                    outs.append(categoryTitleCellStart);
                    // Integer.parseInt throws NumberFormatException if a cat value is not a
                    // decimal integer.
                    outs.append(escapeHtml(cat.getCategoryTitle(Integer.parseInt(catIndices[i]))));
                    outs.append(categoryValueCellStart);
                    outs.append(escapeHtml(filterVal));
                    outs.append(categoryFilterRowEnd);
                }
                outs.append(categoryFilterEnd);
            }
        }
        else {
            // Written whenever the category summary is not used, whatever the store answered; the
            // entered dates are echoed back escaped.
            outs.append(dateFilterStart);
            outs.append(filterPaneDisplay);
            outs.append(dateFilterFormStart);
            outs.append(fromErrorClass);
            outs.append(fromDateInputStart);
            outs.append(fromErrorClass);
            outs.append(fromDateValueStart);
            outs.append(escapeHtml(dateFromFilter));
            outs.append(toDateGroupStart);
            outs.append(toErrorClass);
            outs.append(toDateInputStart);
            outs.append(toErrorClass);
            outs.append(toDateValueStart);
            outs.append(escapeHtml(dateToFilter));
            outs.append(dateFilterEnd);
        }
        
        outs.append(filterGap); 
        
        //render pagination info
        ResultsPage<ErrorLog> resPage = (ResultsPage<ErrorLog>)params.get("elogs");
        
        outs.append(listGap);
        // No results page and a zero total both end in the same message, and then no list row or
        // table is written.
        if (resPage == null || resPage.getTotalCount() == 0) {
            outs.append(noErrorLogs);
        } 
        else {
            outs.append(listRowStart);
            // The link only makes sense when the pane starts hidden; with dates already in the
            // query the form is shown and the link is left out.
            if (dateSearchSupported && "hide".equals(filterPaneDisplay) && !filterCategories) {
                outs.append(showFilterFormLink);
            }
            outs.append(pageInfoGap);
            // The range line is skipped for a page with no elements, even when the total count is
            // positive.
            if (resPage.getPageElementsCount() > 0) {
                outs.append(pageInfoStart);
                outs.append(resPage.getFirstIndex());
                outs.append(pageRangeSeparator);
                outs.append(resPage.getLastIndex());
                outs.append(pageTotalStart);
                outs.append(resPage.getTotalCount());
                outs.append(pageInfoEnd);
            }
            outs.append(pagingGap);
            // The same elogsPaging markup is repeated under the table at the next check.
            if (params.get("elogsPaging") != null) {
                outs.append(pagingStart);
                outs.append(params.get("elogsPaging"));
                outs.append(pagingEnd);
            }

            outs.append(tableStart);
            // Each log on the current page becomes one table row, with its context data read once
            // into a map for the lookups below.
            for (ErrorLog e : resPage.getPageElements()) {
                Map<String, Object> values = getContextData(e);
                
                //HTTP response code of the logged request, 200 if missing or not a number
                Object codeObj = getPathValue(values,"Response/Code");
                // Because the code div below is written only when codeObj is non-null, any
                // fallback 200 from parseInt reaches the page only when a value is present but is
                // not accepted as a number.
                int code = TextUtil.parseInt(codeObj != null ? codeObj.toString() : null, 200);
            
                outs.append(rowStart);
                outs.append(escapeHtml(e.getHost()));
                outs.append(requestCellStart);
                // The request method comes from the context path "Request/Method" and is passed to
                // formatValue; the summary is built from the same map.
                outs.append(formatValue(getPathValue(values,"Request/Method")));
                outs.append(divSeparator);
                outs.append(formatRequestSummary(values));
                outs.append(responseCellStart);
                outs.append(formatResponse(values));
                outs.append(divEnd);
                // Without a response code in the context data, the response cell holds only the
                // formatted response and no code div.
                if (codeObj != null) {
                    outs.append(codeDivStart);
                    outs.append(responseCodeCssClass(code));
                    outs.append(codeDivClose);
                    outs.append(code);
                    outs.append(codeDivEnd);
                }
                // The error code and type are written inside the HTML comment opened by
                // errorCodeCellStart, so they are in the source but hidden on screen.
                outs.append(errorCodeCellStart);
                outs.append(e.getErrorCode());
                outs.append(typeCellStart);
                outs.append(escapeHtml(e.getType()));
                outs.append(errorCellStart);
                // The details link is the anchor's href; an empty message shows the placeholder
                // text as the link label.
                outs.append(errorDetailsLink(e));
                outs.append(errorLinkClose);
                outs.append(escapeHtml(defaultIfEmpty(e.getMessage(), "[no message text]")));
                outs.append(errorLinkEnd);
                // The URL is shortened with TextUtil.truncate at a limit of 100 before escaping; a
                // null or empty URL writes no div.
                if (e.getUrl() != null && e.getUrl().length() > 0) {
                    outs.append(urlDivStart);
                    outs.append(escapeHtml(TextUtil.truncate(e.getUrl(),100)));
                    outs.append(urlDivEnd);
                }
                outs.append(snippetGap);
                if (e.getLogSnippet() != null && e.getLogSnippet().length() > 0) {
                    outs.append(logSnippetStart);
                    outs.append(escapeHtml(e.getLogSnippet()));
                    outs.append(logSnippetEnd);
                }
                outs.append(userCellStart);
                outs.append(escapeHtml(e.getUser()));
                outs.append(timeCellStart);
                // Both parts come from the same timestamp, formatted once as a date and once as a
                // time.
                outs.append(formatDate(e.getTime()));
                outs.append(dateTimeSeparator);
                outs.append(formatTime(e.getTime()));
                outs.append(rowEnd);
            }
            outs.append(tableEnd);
            
            // Repeats the top paging markup below the table so that long pages can be paged from
            // either end.
            if (params.get("elogsPaging") != null) {
                outs.append(bottomPagingStart);
                outs.append(params.get("elogsPaging"));
                outs.append(bottomPagingEnd);
            }
            
            outs.append(listRowEnd);
        }
        
        // Closes the div with id "content"; a refresh replaces everything from containerStart up
        // to this point.
        outs.append(containerEnd);
        
        //page notes and footer, or only the console script for partial requests
        List<String> notes = (List)params.get("pageNotes");
        // Full pages need a non-null pageNotes list, since the loop would throw on null; an empty
        // list writes the footer with no footnotes, and each note is escaped.
        if (!isPartialRequest(req)) {
            outs.append(footerContainerStart);
            for (String note : notes) {
                outs.append(footnoteStart);
                outs.append(escapeHtml(note));
                outs.append(footnoteEnd);
            }
            outs.append(footerEnd);
        }
        else {
            // Partial output carries no footer and only the console script tag after the content
            // div.
            outs.append(consoleScript);
        }
        
        // The whole document, or just the partial fragment, is returned as one string, and nothing
        // is written to the response here.
        return outs.toString();
    }
    
}
