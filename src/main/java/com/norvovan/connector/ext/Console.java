/*
 * Serves the error-log console as HTML pages under handlerPath, after the authorization check
 * inherited from AuthSupportingExtension. init reads the project name and highlight terms once.
 * handle routes each matching request through handlePage to the home, view or find handler. Each
 * handler fills a parameter map, adds shared data through addCommonPageParams and hands the map to
 * a renderer. The configured ErrorLogStore and classifier are read from the NorvoVan context on
 * every request, and reading the store can raise the shared pageSize field.
 */
package com.norvovan.connector.ext;

import com.norvovan.connector.ActionContext;
import com.norvovan.connector.ErrorLog;
import com.norvovan.connector.ErrorLogClassifier;
import com.norvovan.connector.ErrorLogStore;
import com.norvovan.connector.NorvoVanClientContext;
import com.norvovan.connector.NorvoVanContext;
import com.norvovan.connector.ResultsPage;
import com.norvovan.connector.impl.DefaultErrorLog;
import com.norvovan.connector.impl.InMemoryErrorLogStore;
import com.norvovan.connector.servlet.ServletActionContext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norvovan.repackaged.ConsolePageRenderer;
import norvovan.repackaged.ErrorPage;
import norvovan.repackaged.ClassifierForm;
import norvovan.repackaged.ErrorLogPage;
import norvovan.repackaged.RequestHandler;
import norvovan.repackaged.TextUtil;

/**
 * Http request handler for Error Logs Console.
 * <p>
 * Handled requests are ones with servlet path matching pattern
 * '{@code <Servlet mapping|Servlet path|Filter url pattern>/console/*}'<br>
 * 
 * <pre>
 * Additional supported initialization params:
 *      projectName  = [Use project name in Console's HTML title tag]
 *      highlight    = [List of error messages search terms for highlighting. Space separated values]
 *
 * Console page handlers:
 *
 * home                  - Home page with list of all current errors 
 * view?err=${error-id}  - View details for error with the specified id 
 * find                  - When kind=like param given: Search for errors similar to a sample error matching selected categories 
 *                               Second param: cat=${category-id}&cs${category-id}=${new category name} for each category classifier to include in sample error to search for;
 *                         When kind=daterange param given: Search for errors with error date in given date range 
 * </pre>
 */
public class Console extends AuthSupportingExtension implements RequestHandler {

	private static Logger logger = Logger.getLogger(Console.class.getName());

	/**
	 * Shared by all requests to this instance, so parseDate locks on it because SimpleDateFormat
	 * is not thread-safe.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Used as the tab title key in the "tabs" map and shown only on the details page when the
	 * store supports FIND_SIMILAR.
	 */
	protected static String CLASSIFIERS_FILTER_TAB = "Classifiers / Find similar";

	protected static final int DEFAULT_PAGE_SIZE = 10;

	/** servlet base url */
	protected String handlerPath = "/console/";

	/** show Rss link? */
	protected boolean showRssLink = true;

	/** errors list page size */
	protected int pageSize = DEFAULT_PAGE_SIZE;

	/** default console page */
	protected String defaultPage = "home";

	/** Project name as string or null */
	protected String projectName;

	/** list of highlight keywords as javascript array or null */
	protected String highlightsJsArray;

	/* ============================   EXTENSION API 			=================================== */

	@Override
	public void init(NorvoVanContext globalContext, Map<String, Object> params) {

		super.init(globalContext, params);

		// A blank name is stored as null so the page renderers get one value meaning "no project
		// name".
		projectName = (String) getInitParam("projectName", true);
		if (TextUtil.isBlank(projectName)) {
			projectName = null;
		}

		//
		// Console search 'highlight' terms
		//
		String hl = (String) getInitParam("highlight");
		if (!TextUtil.isBlank(hl)) {
			// Turns the terms into the body of a JavaScript array literal with embedded quotes
			// escaped, so the input foo say"hi becomes "foo", "say\"hi".
			String[] highlights = hl.split("\\s+");

			StringBuilder hlBuf = new StringBuilder();
			for (String s : highlights) {
				if (hlBuf.length() > 0) {
					hlBuf.append(", ");
				}
				hlBuf.append("\"").append(s.replace("\"", "\\\"")).append("\"");
			}
			highlightsJsArray = hlBuf.toString();
		}
	}

	/** Log console note - whether free edition only supports simple pagination */
	protected String getConsoleNote() {
		return "This Console module does not support pagination. (It's a Pro edition feature.)";
	}

	public boolean handle(HttpServletRequest request, HttpServletResponse response, NorvoVanClientContext clientContext, ActionContext actionContext)
			throws IOException, ServletException {

		String servletPath = request.getServletPath();
		// Paths outside handlerPath fall through to the final return false, so other handlers in
		// the chain can take the request.
		if (servletPath.startsWith(handlerPath)) {

			// Authorization is checked before any page lookup, so an unauthorized caller gets 403
			// even for unknown pages.
			if (!isAuthorized(clientContext, actionContext)) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
				return true;
			}

			// console page
			String page = servletPath.substring(handlerPath.length());

			// A servlet path of exactly "/console/" leaves an empty page name, and the browser is
			// redirected to the request URI plus "home".
			if (page.length() == 0) {
				response.sendRedirect(request.getRequestURI() + defaultPage);
				return true;
			}

			try {
				handlePage(page, request, response);
				return true;
			} catch (Exception e) {
				// NotFoundException from an unknown page or a missing error id gives 404, and any
				// other failure gives 500. In both cases an HTML error page is still written, and
				// true is returned so the chain stops here.
				if (e instanceof NotFoundException) {
					response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				} else {
					response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
				handleError(response, e.getMessage(), e);
				return true;
			}
		}
		// request is not handled - continue with chain
		return false;
	}

	protected void handlePage(String page, HttpServletRequest request, HttpServletResponse response) throws Exception {
		if ("home".equals(page)) {
			handleHome(request, response);
		} else if ("view".equals(page)) {
			handleDetailsView(request, response);
		} else if ("find".equals(page)) {
			handleFind(request, response);
		} else {
			throw new NotFoundException("Unknown console page: " + page);
		}
	}

	/* ============================     COMMON CODE 			=================================== */

	protected ResultsPage<ErrorLog> getErrorLogs(HttpServletRequest request, ErrorLog sample, Date fromDate, Date toDate) {
		// getErrorStore is called before pageSize is read, because it may raise pageSize to 100
		// for the in-memory store.
		ErrorLogStore store = getErrorStore();
		ResultsPage<ErrorLog> logs = null;
		// A sample takes priority: when one is given, the date range is ignored. Both queries
		// always ask for the first page, starting at offset 0.
		if (sample != null) {
			logs = store.findSimilar(sample, 0, pageSize);
		} else {
			logs = store.findInDateRange(fromDate, toDate, 0, pageSize);
		}
		return logs;
	}

	/** add 'categories' data to specified map */
	protected void addCommonPageParams(HashMap<String, Object> params, HttpServletRequest request) {
		ErrorLogClassifier errorClassifier = (ErrorLogClassifier) getNorvoVanContext().getAttribute(ErrorLogClassifier.class.getName());
		if (errorClassifier != null) {
			params.put(ErrorLogClassifier.class.getName(), errorClassifier);
		}

		// Copied unchecked, so the key is present even when the context attribute is null.
		params.put("ldWarnings", getNorvoVanContext().getAttribute("ldWarnings"));

		// extra tabs
		Map<String, String> extraTabs = new LinkedHashMap<String, String>();
		params.put("tabs", extraTabs);
		// Only the details page puts "error" into the map before this call, so only that page gets
		// the categories tab.
		ErrorLog error = (ErrorLog) params.get("error");
		if (error != null && getErrorStore().isAvailable(ErrorLogStore.Feature.FIND_SIMILAR)) {
			extraTabs.put(CLASSIFIERS_FILTER_TAB, createCategoriesPreview(error));
		}

		params.put("request", request);

		// notes
		List<String> pageNotes = new ArrayList<String>(5);
		params.put("pageNotes", pageNotes);
		pageNotes.add(getConsoleNote());
		// This store lookup does not throw when the store is missing, unlike getErrorStore, which
		// keeps the error page renderable without a store.
		ErrorLogStore store = (ErrorLogStore) getNorvoVanContext().getAttribute(ErrorLogStore.class.getName());
		if (store != null) {
			pageNotes.add(store.getStoreDescription());
		}

		params.put("projectName", projectName);

		params.put("hlTermsArray", highlightsJsArray);

		params.put("applicationUrl", buildApplicationUrl(request));

		params.put("internalServletPath", getInitParam("internalServletPath", true));

		params.put("store", store);
		if (store != null && store.getLastStoreError() != null) {
			params.put("storeError", store.getLastStoreError());
		}
	}

	/**
	 * add to {@code params} Rss feed url if Rss module is available
	 */
	private void addRssAccessPath(HashMap<String, Object> params, HttpServletRequest request) {
		RSS rssModule = getNorvoVanContext().findModule(RSS.class);
		if (rssModule != null) {
			params.put("rssAccessPath", rssModule.getAccessPath(request));
		}
	}

	private String buildApplicationUrl(HttpServletRequest request) {
		String appUrl = (String) getInitParam("applicationUrl", true);
		// With no configured URL, the URL is derived from the request. The request is null when
		// the error page is being built, which yields "/" after the slash step.
		if (appUrl == null && request != null) {
			try {
				URL url = new URL(request.getRequestURL().toString());
				String port = (url.getPort() != 80 && url.getPort() > 0) ? (":" + url.getPort()) : "";
				appUrl = String.format("%s://%s%s%s", url.getProtocol(), url.getHost(), port, request.getContextPath());
			} catch (MalformedURLException e) {
				e.printStackTrace();
				appUrl = "";
			}
		}
		if (appUrl == null) {
			appUrl = "";
		}
		// The trailing slash lets callers append paths directly, as getAccessPath does.
		if (!appUrl.endsWith("/")) {
			appUrl = appUrl + "/";
		}
		return appUrl;

	}

	protected String getAccessPath(ActionContext executionContext, String errorId) {

		// Outside a servlet request there is no request to derive the host from, so this literal
		// placeholder is kept in the link.
		String appUrl = "[applicationUrl]";
		if (executionContext instanceof ServletActionContext) {
			ServletActionContext sctx = (ServletActionContext) executionContext;
			appUrl = buildApplicationUrl(sctx.getRequest());
		}
		StringBuilder buf = new StringBuilder(appUrl);
		buf.append(getInitParam("internalServletPath", true)).append(handlerPath);
		buf.append("view?err=").append(errorId);

		return buf.toString();
	}

	/* ============================   PAGE HANDLER METHODS 	=================================== */

	protected void handleHome(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		logger.fine("Serving console home page");

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("pageTitle", "Error logs");

		ResultsPage<ErrorLog> logs = getErrorLogs(request, null, null, null);
		params.put("elogs", logs);

		// add params for the auto-refresh script to work
		if (logs.getCurrentPageNumber() == 1) {
			params.put("refresh", "60");
		}

		addCommonPageParams(params, request);
		if (showRssLink) {
			addRssAccessPath(params, request);
		}

		sendErrorLogsListPage(response, params);
	}

	protected void handleDetailsView(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		logger.fine("Serving console home page");

		String id = request.getParameter("err");
		// A missing err parameter passes null to the store, and a null result becomes a 404
		// through handle.
		ErrorLog error = getErrorStore().getErrorLogById(id);
		if (error == null) {
			throw new NotFoundException("Not found error " + id);
		}

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("error", error);
		// Long messages are cut to 200 characters for the title, while the full error object is
		// still passed to the renderer.
		params.put("pageTitle", TextUtil.truncate(error.getMessage(), 200));

		addCommonPageParams(params, request);

		sendPage(response, new ConsolePageRenderer().render(params));
	}

	protected void handleFind(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		HashMap<String, Object> params = new HashMap<String, Object>();

		DefaultErrorLog sample = null;
		Date fromDate = null;
		Date toDate = null;
		StringBuilder urlParams = new StringBuilder();
		String searchKind = request.getParameter("kind");
		// urlParams collects the search as a query string so the rendered page can repeat it. Each
		// pair ends with '&', for example kind=like&cat=2&cs2=Foo&.
		addUrlParam(urlParams, "kind", searchKind);

		if ("like".equals(searchKind)) {

			sample = new DefaultErrorLog();
			String cats[] = request.getParameterValues("cat");
			if (cats != null) {
				for (int i = 0; i < cats.length; i++) {
					String catName = "cs" + cats[i];
					String val = request.getParameter(catName);
					// The cat values are parsed with Integer.valueOf, so a non-numeric value
					// throws NumberFormatException, which handle turns into a 500 page. The same
					// text is passed as both category arguments.
					sample.setCategory(Integer.valueOf(cats[i]), val, val);
					addUrlParam(urlParams, "cat", cats[i]);
					addUrlParam(urlParams, catName, val);
				}
			}

			// show 'filter by categories' content
			params.put("showCatFilter", Boolean.TRUE);

		} else if ("daterange".equals(searchKind)) {

			String fromDateStr = request.getParameter("fromDate");
			// A date that fails to parse sets an error flag and is still echoed into urlParams,
			// and the search then runs with a null bound.
			if (hasInput(fromDateStr)) {
				fromDate = hasInput(fromDateStr) ? parseDate(fromDateStr) : null;
				if (fromDate == null) {
					params.put("fromDateError", Boolean.TRUE);
				}
				addUrlParam(urlParams, "fromDate", fromDateStr);
			}

			String toDateStr = request.getParameter("toDate");
			if (hasInput(toDateStr)) {
				toDate = hasInput(toDateStr) ? parseDate(toDateStr) : null;
				if (toDate == null) {
					params.put("toDateError", Boolean.TRUE);
				}
				addUrlParam(urlParams, "toDate", toDateStr);
			}

		}
		params.put("pageTitle", "Similar errors");

		// append search params
		params.put("findParams", urlParams.toString());

		// When kind is neither "like" nor "daterange", sample and both dates stay null, and the
		// date-range query runs with no bounds.
		ResultsPage<ErrorLog> logs = getErrorLogs(request, sample, fromDate, toDate);
		params.put("elogs", logs);

		addCommonPageParams(params, request);
		if (showRssLink) {
			addRssAccessPath(params, request);
		}

		sendErrorLogsListPage(response, params);
	}

	/** handle and log error during rendering console page */
	protected void handleError(HttpServletResponse response, String message, Throwable t) throws IOException {
		logger.log(Level.SEVERE, "Error in NorvoVan Console", t);

		// send html response page
		HashMap<String, Object> params = new HashMap<String, Object>();
		if (message == null && t != null) {
			// The exception class name is used when the throwable has no message, so the page
			// never shows an empty message.
			message = t.getClass().getName();
		}
		params.put("message", message);

		// A null request makes the application URL fall back to the configured value or "/", and
		// no categories tab is added because the map has no "error" entry.
		addCommonPageParams(params, null);

		sendPage(response, new ErrorPage().renderPage(params));
	}

	/* ============================      INTERNAL CODE 		=================================== */

	static class NotFoundException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public NotFoundException(String msg) {
			super(msg);
		}
	}

	protected ErrorLogStore getErrorStore() {
		ErrorLogStore errorLogStore = (ErrorLogStore) getNorvoVanContext().getAttribute(ErrorLogStore.class.getName());
		if (errorLogStore == null) {
			throw new RuntimeException("Can't find errors log store. Missing 'Store' in your NorvoVan config?");
		}
		// This permanently sets the shared pageSize field for every later request once the
		// in-memory store is seen.
		if (errorLogStore instanceof InMemoryErrorLogStore) {
			pageSize = 100;
		}
		return errorLogStore;
	}

	protected void sendErrorLogsListPage(HttpServletResponse response, HashMap<String, Object> params) throws IOException {
		sendPage(response, new ErrorLogPage().render(params));
	}

	protected void sendPage(HttpServletResponse response, String page) throws IOException {
		// Content type and encoding are set before getWriter so the writer encodes the page as
		// UTF-8.
		response.setContentType("text/html");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().append(page);
	}

	protected void addUrlParam(StringBuilder buf, String name, String value) {
		buf.append(name).append('=');
		// A null value still writes name= followed by '&', so for example a missing kind gives
		// kind=&.
		if (value != null) {
			try {
				buf.append(URLEncoder.encode(value, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		buf.append('&');
	}

	/**
	 * get html with categories of specified error
	 * @param el The error log
	 * @return html with categories inputs for submitting 'find-like' request 
	 */
	protected String createCategoriesPreview(ErrorLog el) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("error", el);
		// Same classifier lookup as in addCommonPageParams, because the classifier form is
		// rendered with its own separate map.
		ErrorLogClassifier errorClassifier = (ErrorLogClassifier) getNorvoVanContext().getAttribute(ErrorLogClassifier.class.getName());
		if (errorClassifier != null) {
			params.put(ErrorLogClassifier.class.getName(), errorClassifier);
		}
		return new ClassifierForm().renderClassifierForm(params);
	}

	protected Date parseDate(String date) {
		try {
			// parse throws on input that does not match yyyy-MM-dd. The catch turns that into
			// null, which callers treat as a date error.
			synchronized (dateFormat) {
				return dateFormat.parse(date);
			}
		} catch (Exception e) {
			logger.severe("Error parsing input date: " + date);
			return null;
		}
	}

	protected boolean hasInput(String str) {
		// Whitespace-only text counts as no input, so a field holding only spaces is skipped
		// rather than flagged as a bad date.
		if (str != null && str.trim().length() > 0) {
			return true;
		}
		return false;
	}

}
