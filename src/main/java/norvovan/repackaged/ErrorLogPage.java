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
    
    protected static String lineSeparatorOverride;
    
    public final String lineSeparator = lineSeparatorOverride == null ?
                                    System.getProperties().getProperty("line.separator") :
                                    lineSeparatorOverride;

    protected final String c01 = 
            "<!DOCTYPE html>" + lineSeparator +
            "<html lang=\"en\">" + lineSeparator +
            "    <head>" + lineSeparator +
            "    \t<meta charset=\"utf-8\">" + lineSeparator +
            "        <title>";
    protected final String c02 = "</title>            " + lineSeparator + 
            "        <META NAME=\"ROBOTS\" CONTENT=\"NOINDEX, NOFOLLOW\" />" + lineSeparator + 
            "        ";
    
    protected final String c021 = lineSeparator + "        \t<link rel=\"alternate\" type=\"application/rss+xml\" title=\"RSS\" href=\"";
    protected final String c022 = "/";
    protected final String c023 = "\"/>        ";
    
    protected final String c03 = lineSeparator + "        " + lineSeparator + 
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
    
    protected final String c031 = lineSeparator + "\t\t\t\tdocument.hlTerms = [ ";
    protected final String c032 = " ];" + lineSeparator + 
            "\t\t\t";
    
    protected final String c04 = lineSeparator + 
            "\t\t\t" + lineSeparator +
            "\t        ";
    protected final String c041 = lineSeparator + "\t\t\t\t$(function() {" + lineSeparator +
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
    protected final String c042 = "000);" + lineSeparator +
            "\t\t\t\t\t" + lineSeparator +
            "\t\t\t\t\t$('#retryRefresh').click(function() {" + lineSeparator +
            "\t\t\t\t\t\treloadContent();" + lineSeparator +
            "\t\t\t\t\t\treturn false;" + lineSeparator +
            "\t\t\t\t\t});" + lineSeparator +
            "\t\t\t\t});\t\t" + lineSeparator + 
            "\t        ";
    
    protected final String c05 = lineSeparator + 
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
    protected final String c06 = "</a>" + lineSeparator +
            "          <ul class=\"nav\">" + lineSeparator +
            "            <li><a href=\"./\">Error Logs</a></li>" + lineSeparator +
            "          </ul>" + lineSeparator +
            "        </div>" + lineSeparator +
            "      </div>" + lineSeparator +
            "    </div>" + lineSeparator +
            "    ";
    
    protected final String c061 = lineSeparator + 
            "\t\t<div class=\"alert alert-error\">" + lineSeparator +
            "\t\t\t";
    protected final String c062 = "<br/>" + lineSeparator + 
            "\t\t\t<strong>NorvoVan Store Error</strong>: ";
    protected final String c063 = lineSeparator +
            "\t\t</div>" + lineSeparator +
            "\t";
    protected final String c064 = "    ";
    
    protected final String c07 = lineSeparator + lineSeparator +
            "<div class=\"container\" id=\"content\">" + lineSeparator +
            "" + lineSeparator +
            "\t";
    
    protected final String c08 = lineSeparator +
            "\t" + lineSeparator +
            "\t<div class=\"alert alert-block alert-error hide\" id=\"refreshError\">" + lineSeparator +
            "\t\tThe was an error getting new data from server." + lineSeparator +
            "\t\t<span class=\"btn\" id=\"retryRefresh\"><i class=\"icon-refresh\"></i> Re-try now</span>" + lineSeparator +
            "\t</div>" + lineSeparator +
            "\t" + lineSeparator +
            "\t<div class=\"page-header\">" + lineSeparator +
            "\t\t";
    
    protected final String c081 = lineSeparator +
            "\t\t\t<span class=\"pull-right\">" + lineSeparator +
            "\t\t\t\t<a href=\"";
    protected final String c082 = "/";
    protected final String c083 = "\">RSS</a>" + lineSeparator +
            "\t\t\t</span>        ";
    
    protected final String c09 = lineSeparator +
            "\t\t<h1>Error logs " + lineSeparator +
            "\t\t\t";
    protected final String c10 = "<small>";
    protected final String c11 = "</small>";
    protected final String c12 = lineSeparator +
            "\t\t</h1>" + lineSeparator +
            "\t</div>" + lineSeparator +
            "\t" + lineSeparator +
            "\t";
    
    protected final String c13 = lineSeparator +
            "\t\t\t\t<div class=\"well\">" + lineSeparator +
            "\t\t\t\t<a class=\"close\" href=\"home\">\u00d7</a>" + lineSeparator +
            "\t\t\t\t<table class=\"table table-condensed borderless-table searchfilter-table\"><tbody>";
    
    protected final String c14 = lineSeparator +
            "\t\t\t\t\t<tr>" + lineSeparator +
            "\t\t\t\t\t\t<th>";
    
    protected final String c141 = "Filter by";
    
    protected final String c15 = "</th>" + lineSeparator + 
            "\t\t\t\t\t\t<td>";
    
    protected final String c16 = ":</td>" + lineSeparator +
            "\t\t\t\t\t\t<td>" + lineSeparator +
            "\t\t\t\t\t\t\t";
    protected final String c17 = lineSeparator + 
            "\t\t\t\t\t\t</td>" + lineSeparator + 
            "\t\t\t\t\t</tr>" + lineSeparator + 
            "\t\t\t\t\t";
    protected final String c18 = "</tbody></table></div>";
    
    protected final String c18_01 = lineSeparator +  
            "\t\t\t<div class=\"well ";
    protected final String c18_02 = "\" id=\"filterForm\">" + lineSeparator +
            "\t\t\t\t<a class=\"close\" href=\"home\">\u00d7</a>" + lineSeparator +
            "\t\t\t\t<form method=\"GET\" action=\"find\" class=\"form-inline\">" + lineSeparator +
            "\t\t\t\t\t<input type=\"hidden\" name=\"kind\" value=\"daterange\"/>" + lineSeparator +
            "\t\t\t\t\tFilter to date range:" + lineSeparator +
            "\t\t\t\t\t<span class=\"control-group ";
    protected final String c18_03 = "\">" + lineSeparator + 
            "\t\t\t\t\t\t<input class=\"span2 ";
    protected final String c18_04 = "\" type=\"text\" name=\"fromDate\" id=\"fromDate\" " + lineSeparator +
            "\t\t\t\t\t\t\tvalue=\"";
    protected final String c18_05 = "\" placeholder=\"yyyy-MM-dd (optional)\">" + lineSeparator +
            "\t\t\t\t\t</span>" + lineSeparator +
            "\t\t\t\t\tto" + lineSeparator +
            "\t\t\t\t\t<span class=\"control-group ";
    protected final String c18_06 = "\">" + lineSeparator +
            "\t\t\t\t\t\t<input class=\"span2 ";
    protected final String c18_07 = "\" type=\"text\" name=\"toDate\" id=\"toDate\" " + lineSeparator +
            "\t\t\t\t\t\t\tvalue=\"";
    protected final String c18_08 = "\" placeholder=\"yyyy-MM-dd (optional)\">" + lineSeparator +
            "\t\t\t\t\t</span>" + lineSeparator +
            "\t\t\t\t\t<input type=\"submit\" class=\"btn btn-primary\" value=\"Go\">" + lineSeparator +
            "\t\t\t\t</form>" + lineSeparator +
            "\t\t\t</div>" + lineSeparator + 
            "\t\t\t";
    
    protected final String c19 = lineSeparator + 
            "\t" + lineSeparator +
            "\t";
    protected final String c20 = lineSeparator + 
            "\t" + lineSeparator +
            "\t";
    protected final String c21 = lineSeparator +
            "\t" + lineSeparator +
            "\t\t<strong>No error logs found.</strong>" + lineSeparator +
            "\t" + lineSeparator +
            "\t";
    
    //row 1
    protected final String c22 = lineSeparator +
            "\t\t<div class=\"row\">" + lineSeparator +
            "\t\t\t<div class=\"span12\">" + lineSeparator +
            "\t\t\t" + lineSeparator +
            "\t\t\t\t";
    protected final String c23 = lineSeparator +
            "\t\t\t\t\t<p class=\"pull-right\"><a href=\"#\" id=\"showFilterForm\">Filter by date</a></p>" + lineSeparator +
            "\t\t\t\t";
    protected final String c24 = lineSeparator + 
            "\t\t\t\t" + lineSeparator +
            "\t\t\t\t";
    protected final String c25 = lineSeparator + 
            "\t\t\t\t\t<p>Showing <strong>";
    protected final String c26 = "-";
    protected final String c27 = "</strong>" + lineSeparator +
            "\t\t\t\t\tof <strong>";
    protected final String c28 = "</strong></p>" + lineSeparator +
            "\t\t\t\t";
    
    protected final String c29 = lineSeparator + 
            "\t\t\t\t" + lineSeparator + 
            "\t\t\t\t";
    protected final String c30 = lineSeparator + 
            "\t\t\t\t\t";
    protected final String c31 = lineSeparator +
            "\t\t\t\t";
    
    protected final String c32 = lineSeparator +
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
    
    protected final String c33 = lineSeparator + 
            "\t\t\t\t\t\t<tr>" + lineSeparator +
            "\t\t\t\t\t\t\t<td>";
    
    protected final String c34 = "</td>" + lineSeparator + 
            "\t\t\t\t\t\t\t<td>" + lineSeparator + 
            "\t\t\t\t\t\t\t\t<div>";
    protected final String c35 = "</div>" + lineSeparator +
            "\t\t\t\t\t\t\t\t<div>";
    
    protected final String c36 = "</div>" + lineSeparator + 
            "\t\t\t\t\t\t\t</td>" + lineSeparator +
            "\t\t\t\t\t\t\t<td>" + lineSeparator +
            "\t\t\t\t\t\t\t\t<div>";
    protected final String c37 = "</div>" + lineSeparator +
            "\t\t\t\t\t\t\t\t";
    
    protected final String c38 = lineSeparator + 
            "\t\t\t\t\t\t\t\t\t\t<div class=\"";
    protected final String c39 = "\">";
    protected final String c40 = "</div>" + lineSeparator + 
            "\t\t\t\t\t\t\t\t\t";
    protected final String c41 = lineSeparator +
            "\t\t\t\t\t\t\t</td>" + lineSeparator +
            "\t\t\t\t\t\t\t<!--<td>";
    protected final String c42 = "</td>" + lineSeparator + 
            "\t\t\t\t\t\t\t<td>";
    protected final String c43 = "</td>-->" + lineSeparator +
            "\t\t\t\t\t\t\t<td>" + lineSeparator + 
            "\t\t\t\t\t\t\t\t<div class=\"errorTitle\"><a href=\"";
    protected final String c44 = "\">";
    protected final String c47 = "</a></div>" + lineSeparator +
            "\t\t\t\t\t\t\t\t";
    
    protected final String c48 = lineSeparator +
            "\t\t\t\t\t\t\t\t\t<div class=\"url\">";
    protected final String c49 = "</div>" + lineSeparator + "\t\t\t\t\t\t\t\t";
    protected final String c50 = lineSeparator +
            "\t\t\t\t\t\t\t\t";
    protected final String c51 = " " + lineSeparator +
            "\t\t\t\t\t\t\t\t\t<div class=\"logSnippet\">";
    protected final String c52 = "</div>" + lineSeparator +
            "\t\t\t\t\t\t\t\t";
    
    protected final String c53 = lineSeparator +
            "\t\t\t\t\t\t\t</td>" + lineSeparator +
            "\t\t\t\t\t\t\t<td>";
    protected final String c54 = "</td>" + lineSeparator +
            "\t\t\t\t\t\t\t<td>";
    protected final String c55 = "<br/>";
    protected final String c56 = "</td>" + lineSeparator + 
            "\t\t\t\t\t\t</tr>" + lineSeparator +
            "\t\t\t\t\t";
    protected final String c57 = lineSeparator + 
            "\t\t\t\t\t</tbody>" + lineSeparator +
            "\t\t\t\t</table>" + lineSeparator +
            "\t\t\t\t" + lineSeparator + 
            "\t\t\t\t";
    
    protected final String c58 = lineSeparator +
            "\t\t\t\t\t";
    protected final String c59 = lineSeparator + 
            "\t\t\t\t";
    
    protected final String c60 = lineSeparator +
            "\t\t\t\t" + lineSeparator +
            "\t\t\t</div>" + lineSeparator +
            "\t\t</div>" + lineSeparator +
            "\t";
    
    protected final String c61 = lineSeparator+ 
            "</div>" + lineSeparator;
    
    protected final String c62 = lineSeparator + 
            "\t<div class=\"container\"><div class=\"row\"><div class=\"span10 offset1\">" + lineSeparator +
            "\t<p>&nbsp;</p>" + lineSeparator +
            "\t";
    
    protected final String c63 = lineSeparator +
            "\t\t<p class=\"footnote\">";
    protected final String c64 = "</p>" + lineSeparator +
            "\t";
    protected final String c65 = lineSeparator + 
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
    
    protected final String consoleScript = "<script src=\"../static/console.js\"></script>";
    
    public String render(Object argument) {
        StringBuffer outs = new StringBuffer();
        
        Map params = (Map)argument;
        
        ErrorLog error = (ErrorLog)params.get("error");
        ErrorLogClassifier cat = (ErrorLogClassifier)params.get(ErrorLogClassifier.class.getName());
        HttpServletRequest req = (HttpServletRequest)params.get("request");
        String projectName = (String)params.get("projectName");
        String rssPath = (String)params.get("rssAccessPath");
        ErrorLogStore.LastStoreError storeException = (ErrorLogStore.LastStoreError)params.get("storeError");
        
        //page head and menu bar are left out for partial requests
        if (!isPartialRequest(req)) {
            outs.append(c01);
            outs.append(params.get("pageTitle") != null ? escapeHtml((params.get("pageTitle").toString())) : "");
            outs.append(c02);
            
            if (rssPath != null) {
                outs.append(c021);
                outs.append(req.getContextPath());
                outs.append(c022);
                outs.append(params.get("internalServletPath"));
                outs.append(rssPath);
                outs.append(c023);
            }
            
            outs.append(c03);
            Object hlTermsArray = params.get("hlTermsArray"); 
            if (hlTermsArray != null) {
                outs.append(c031);
                outs.append(hlTermsArray);
                outs.append(c032);
            }
            
            outs.append(c04);
            
            Object refreshValue = params.get("refresh");
            if (refreshValue != null) {
                outs.append(c041);
                outs.append(refreshValue);
                outs.append(c042);
            }
            
            outs.append(c05);
            outs.append(params.get("consoleBrand") != null ? 
                    params.get("consoleBrand") : "NorvoVan Console");
                    
            outs.append(c06);
            
            if (storeException != null) {
                outs.append(c061);
                outs.append(storeException.getTime());
                outs.append(c062);
                outs.append(escapeHtml(storeException.getMessage()));
                outs.append(c063);
            }
            outs.append(c064);
        }
        
        outs.append(c07);
        outs.append(renderContentHeader(params));
        outs.append(c08);
        
        if (rssPath != null) {
            outs.append(c081);
            outs.append(req.getContextPath());
            outs.append(c082);
            outs.append(params.get("internalServletPath"));
            outs.append(rssPath);
            outs.append(c083);
        }
        
        outs.append(c09);
        if (projectName != null) {
            outs.append(c10);
            outs.append(escapeHtml(projectName));
            outs.append(c11);
        }
        outs.append(c12);
        
        //get filter data
        ErrorLogStore store = (ErrorLogStore)params.get("store");
        boolean dateSearchSupported = store.isAvailable(ErrorLogStore.Feature.FIND_IN_DATE_RANGE);
        String dateFromFilter = req.getParameter("fromDate");
        String fromErrorClass = params.get("fromDateError") != null ? "error" : "";
        String dateToFilter = req.getParameter("toDate");
        String toErrorClass = params.get("toDateError") != null ? "error" : "";
        String filterPaneDisplay = (dateFromFilter != null || dateToFilter != null) ? "" : "hide";
        
        boolean filterCategories = (cat != null && params.get("showCatFilter") != null);
        if (filterCategories) {
            String[] catIndices = req.getParameterValues("cat");
            if (catIndices != null) {
                outs.append(c13);
                boolean first = true;
                for (int i=0;i<catIndices.length;i++) {
                    String filterKey = "cs" + catIndices[i];
                    String filterVal = req.getParameter(filterKey);
                    outs.append(c14);
                    if (first) {
                        outs.append(c141);
                        first = false;
                    }
                    outs.append(c15);
                    outs.append(escapeHtml(cat.getCategoryTitle(Integer.parseInt(catIndices[i]))));
                    outs.append(c16);
                    outs.append(escapeHtml(filterVal));
                    outs.append(c17);
                }
                outs.append(c18);
            }
        }
        else {
            outs.append(c18_01);
            outs.append(filterPaneDisplay);
            outs.append(c18_02);
            outs.append(fromErrorClass);
            outs.append(c18_03);
            outs.append(fromErrorClass);
            outs.append(c18_04);
            outs.append(escapeHtml(dateFromFilter));
            outs.append(c18_05);
            outs.append(toErrorClass);
            outs.append(c18_06);
            outs.append(toErrorClass);
            outs.append(c18_07);
            outs.append(escapeHtml(dateToFilter));
            outs.append(c18_08);
        }
        
        outs.append(c19); 
        
        //render pagination info
        ResultsPage<ErrorLog> resPage = (ResultsPage<ErrorLog>)params.get("elogs");
        
        outs.append(c20);
        if (resPage == null || resPage.getTotalCount() == 0) {
            outs.append(c21);
        } 
        else {
            outs.append(c22);
            if (dateSearchSupported && "hide".equals(filterPaneDisplay) && !filterCategories) {
                outs.append(c23);
            }
            outs.append(c24);
            if (resPage.getPageElementsCount() > 0) {
                outs.append(c25);
                outs.append(resPage.getFirstIndex());
                outs.append(c26);
                outs.append(resPage.getLastIndex());
                outs.append(c27);
                outs.append(resPage.getTotalCount());
                outs.append(c28);
            }
            outs.append(c29);
            if (params.get("elogsPaging") != null) {
                outs.append(c30);
                outs.append(params.get("elogsPaging"));
                outs.append(c31);
            }

            outs.append(c32);
            for (ErrorLog e : resPage.getPageElements()) {
                Map<String, Object> values = getContextData(e);
                
                //HTTP response code of the logged request, 200 if missing or not a number
                Object codeObj = getPathValue(values,"Response/Code");
                int code = TextUtil.parseInt(codeObj != null ? codeObj.toString() : null, 200);
            
                outs.append(c33);
                outs.append(escapeHtml(e.getHost()));
                outs.append(c34);
                outs.append(formatValue(getPathValue(values,"Request/Method")));
                outs.append(c35);
                outs.append(formatRequestSummary(values));
                outs.append(c36);
                outs.append(formatResponse(values));
                outs.append(c37);
                if (codeObj != null) {
                    outs.append(c38);
                    outs.append(responseCodeCssClass(code));
                    outs.append(c39);
                    outs.append(code);
                    outs.append(c40);
                }
                outs.append(c41);
                outs.append(e.getErrorCode());
                outs.append(c42);
                outs.append(escapeHtml(e.getType()));
                outs.append(c43);
                outs.append(errorDetailsLink(e));
                outs.append(c44);
                outs.append(escapeHtml(defaultIfEmpty(e.getMessage(), "[no message text]")));
                outs.append(c47);
                if (e.getUrl() != null && e.getUrl().length() > 0) {
                    outs.append(c48);
                    outs.append(escapeHtml(TextUtil.truncate(e.getUrl(),100)));
                    outs.append(c49);
                }
                outs.append(c50);
                if (e.getLogSnippet() != null && e.getLogSnippet().length() > 0) {
                    outs.append(c51);
                    outs.append(escapeHtml(e.getLogSnippet()));
                    outs.append(c52);
                }
                outs.append(c53);
                outs.append(escapeHtml(e.getUser()));
                outs.append(c54);
                outs.append(formatDate(e.getTime()));
                outs.append(c55);
                outs.append(formatTime(e.getTime()));
                outs.append(c56);
            }
            outs.append(c57);
            
            if (params.get("elogsPaging") != null) {
                outs.append(c58);
                outs.append(params.get("elogsPaging"));
                outs.append(c59);
            }
            
            outs.append(c60);
        }
        
        outs.append(c61);
        
        //page notes and footer, or only the console script for partial requests
        List<String> notes = (List)params.get("pageNotes");
        if (!isPartialRequest(req)) {
            outs.append(c62);
            for (String note : notes) {
                outs.append(c63);
                outs.append(escapeHtml(note));
                outs.append(c64);
            }
            outs.append(c65);
        }
        else {
            outs.append(consoleScript);
        }
        
        return outs.toString();
    }
    
}
