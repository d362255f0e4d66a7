/*
 * Intercepts every HTTP request and sends it down one of three paths: straight through the chain,
 * handling as an internal request, or running the action listeners around it through a
 * ServletActionContext. Internal requests may end in a console redirect, a registered request
 * handler, a bundled static file, or the client request listeners, and never reach the chain.
 * Settings are read from a shared attribute context that falls back to the filter init parameters.
 * init stores raw settings and then calls reloadSettings, which creates the log sink store, loads
 * extensions from the config line and sorts them into per-interface listener arrays that doFilter
 * reads. Thrown errors, severe log sink events and an explicit trigger attribute are reported to
 * the error listeners, and a per-thread flag makes nested calls pass straight through.
 */
package com.norvovan.connector.servlet;

import com.norvovan.connector.ActionAuthorizer;
import com.norvovan.connector.ActionContext;
import com.norvovan.connector.ActionInput;
import com.norvovan.connector.ActionListener;
import com.norvovan.connector.ActionLog;
import com.norvovan.connector.ActionLogStore;
import com.norvovan.connector.ActionOutput;
import com.norvovan.connector.ClientRequestListener;
import com.norvovan.connector.ContextDataCollector;
import com.norvovan.connector.DestroyListener;
import com.norvovan.connector.ErrorListener;
import com.norvovan.connector.NorvoVanClientContext;
import com.norvovan.connector.NorvoVanContext;
import com.norvovan.connector.NorvoVanExtension;
import com.norvovan.connector.LogFormatter;
import com.norvovan.connector.LogSink;
import com.norvovan.connector.LoggingEvent;
import com.norvovan.connector.impl.SimpleActionLogStore;
import com.norvovan.connector.impl.appengine.AppEngineLogSinkStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import norvovan.repackaged.ByteCodec;
import norvovan.repackaged.NorvoVanClient;
import norvovan.repackaged.RequestHandler;
import norvovan.repackaged.ResponseActionOutput;

/**
 * Servlet filter that runs requests through the NorvoVan extension modules.
 * Requests under the internal servlet path (set with the
 * <code>internalServletPath</code> parameter) give access to the extension
 * modules' functionality and to the bundled static resources.
 *
 * <p>Configuration values are read from the context attributes, falling back
 * to the filter init parameters:
 * </p>
 * <ol>
 *  <li><em>extensionsPackages</em> - whitespace separated list of packages
 *    that contain extension modules (so that simple class names can be used
 *    in the <em>config</em> parameter).
 *    <br/>
 *  <li><em>config</em> - extension classes separated with whitespace, each
 *    followed by its parameters (<code>name=value</code>). Extensions are
 *    initialized in the specified order.
 *    <br/>
 *  <li><em>logSinkStore</em> - the full class name of the
 *    <code>ActionLogStore</code> to be used.
 *    <br/>
 *  <li><em>internalServletPath</em> - path to the servlet providing access to
 *    the extension modules functionality.
 *    <br/>
 *  <li><em>sensitiveData</em> - comma (or space) separated list of sensitive
 *    data entries, exposed as the <code>sensitiveDataSet</code> attribute.
 *    <br/>
 *  <li><em>always</em> - Boolean attribute; when set, actions are executed for
 *    every request, not only for requests of a NorvoVan client.
 *    <br/>
 *  <li><em>errorReportDataCollectorClass</em> - class gathering additional
 *    data for error reports (<code>WebAppDataCollector</code> by default).
 *    <br/>
 *  <li><em>historyDataCollectorClass</em> - class gathering data for history
 *    reports (<code>WebAppHistoryDataCollector</code> by default).
 *    <br/>
 *  <li><em>callErrorListenerOnAnySevereEntry</em> - if present, error listeners
 *    are notified whenever the log sink has a most severe event, not only one
 *    with a throwable.
 * </ol>
 */
public class NorvoVanConnectorFilter implements Filter {
	private static Logger log = Logger.getLogger(NorvoVanConnectorFilter.class.getName());

	/** Request or session attribute that forces notifying error listeners (unless it is <code>false</code>) */
	public static final String ERROR_LISTENER_TRIGGER = "norvoVanErrorTrigger";
	/** Name of the filter init parameter for the log sink store class */
	public static final String CONFIG_LOG_SINK_STORE = "logSinkStore";
	/**
	 * Shared by all threads; SimpleDateFormat keeps mutable state, so its only use in doFilter is
	 * inside a block synchronized on this instance.
	 */
	private static final DateFormat httpDateFormat = new SimpleDateFormat(
			"EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

	/** Initialization parameters of the servlet filter (optional). */
	private FilterConfig filterConfig;
	/** List of packages containing extensions classes */
	private String[] extensionPackages = new String[] {"com.norvovan.connector.ext"};
	/** 
	 * Servlet path that provides access to the functionality of the active 
	 * extension modules.
	 */
	private String internalServletPath;
	/** Internal servlet path without the trailing slash. */
	private String internalServletPathNoSlash;
	/** Extension configuration line (extension classes followed by their parameters). */
	private String config;
	/**
	 * Extension instances in config order; reloadSettings clears and refills this list, and both
	 * collectModules and AttributeContext.findModule read it in that order.
	 */
	private List<NorvoVanExtension> extensions = new ArrayList<NorvoVanExtension>();
	/** Class name of helper for persisting LogSinks and errors. */
	private String logSinkStoreClassName;
	/**
	 * Created at most once by reloadSettings, released in destroy, and read by
	 * AttributeContext.getActionLog.
	 */
	private ActionLogStore logSinkStore;
	/** Should ErrorListener be notified on any most severe event of the LogSink */
	protected boolean callErrorListenerOnAnySevere = false;
	/**
	 * Filled from a class-name attribute in reloadSettings only while still null, so a setter
	 * called before init takes precedence; the getter falls back to a default class.
	 */
	private ContextDataCollector errorReportDataCollector;
	private ContextDataCollector historyDataCollector;
	/** Execute actions for every request (even without a NorvoVan client)? */
	private boolean always = false;
	/**
	 * Set by initExtension when a loaded class name contains "Console"; while true, bare requests
	 * for the internal path are redirected to the console home page.
	 */
	private boolean consoleExtensionLoaded;
	
	/**
	 * Per-thread flag that holds TRUE while doFilter runs on this thread and is reset to null in
	 * its innermost finally; it starts as null on every thread.
	 */
	private static ThreadLocal<Boolean> recursionGuard = new ThreadLocal<Boolean>() {
		protected Boolean nullValue() 
		{ 
			return null; 
		} 
		
		@Override
		protected Boolean initialValue() 
		{ 
			return nullValue(); 
		}; 
	};
	
	/**
	 * These arrays stay null until reloadSettings fills them, so init must run before doFilter or
	 * destroy.
	 */
	private ActionListener[] actionListeners;
	private ErrorListener[] errorListeners;
	private ClientRequestListener[] clientRequestListeners;
	private DestroyListener[] destroyListeners;
	private LogFormatter[] logFormatters;
	private RequestHandler[] requestHandlers;
	/**
	 * Passed to every extension's init and to each ServletActionContext, so attributes set here
	 * are visible to all modules.
	 */
	private NorvoVanContext context = new AttributeContext();
	
	/**
	 * Runs before init, so instanceId and startupTime already exist when extensions are
	 * initialized.
	 */
	public NorvoVanConnectorFilter() {
		context.setAttribute("instanceId", UUID.randomUUID().toString());
		context.setAttribute("startupTime", System.currentTimeMillis());
	}
	
	/**
	 * Order matters: the package list must be known before the config line is resolved to classes,
	 * and reloadSettings must come last because it uses all the earlier values.
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;

		String packages = filterConfig.getInitParameter("extensionsPackages");
		if (packages != null) {
			// Splits on one whitespace character at a time, so "a.b  c.d" yields "a.b", "" and
			// "c.d"; the built-in package is appended last, so custom packages are searched first.
			String[] tokens = packages.split("[ \t\r\n]");
			String[] newExt = new String[tokens.length + 1];
			System.arraycopy(tokens, 0, newExt, 0, tokens.length);
			newExt[newExt.length - 1] = extensionPackages[0];
			this.extensionPackages = newExt;
			log.info("Using extensions packages: " + this.extensionPackages.length);
		}

		// A config set through setConfig before init wins over the init parameter.
		if (this.config == null)
			setConfig(filterConfig.getInitParameter("config"));
		setLogSinkStoreClassName(filterConfig.getInitParameter(CONFIG_LOG_SINK_STORE));
		// Only presence counts: any value, even "false", turns the flag on.
		callErrorListenerOnAnySevere = context.getAttribute("callErrorListenerOnAnySevereEntry") != null;

		reloadSettings();
		
		log.info("Initialized NorvoVan servlet filter with instance ID: " 
				+ context.getAttribute("instanceId"));
	}

	/**
	 * Reloads all necessary components.
	 */
	public void reloadSettings() {
		// The path is read from the context only once; setInternalServletPath adds missing leading
		// and trailing slashes.
		if (internalServletPath == null) {
			internalServletPath = (String) context.getAttribute("internalServletPath");
			setInternalServletPath(internalServletPath);
		}
		// The store is never replaced on reload, so logs held by it survive a settings reload.
		if (logSinkStore == null)
			logSinkStore = createLogSinkStore();
		if (logSinkStore != null)
			log.finer("Initialized LogSinkStore: " + logSinkStore.getClass());

		// With a config line the extensions are rebuilt from scratch, and the console flag is
		// cleared because initExtension sets it again; without one the existing extensions are
		// kept and only the arrays below are recomputed.
		if (config != null) {
			extensions.clear();
			consoleExtensionLoaded = false;
			loadExtensions(parseConfigTokens(config));
		}
		// collectModules returns an array whose component type is the requested interface, so
		// these casts succeed; one extension may appear in several arrays.
		this.actionListeners = (ActionListener[]) collectModules(ActionListener.class);
		this.errorListeners = (ErrorListener[]) collectModules(ErrorListener.class);
		this.clientRequestListeners = (ClientRequestListener[]) collectModules(ClientRequestListener.class);
		this.destroyListeners = (DestroyListener[]) collectModules(DestroyListener.class);
		this.logFormatters = (LogFormatter[]) collectModules(LogFormatter.class);
		this.requestHandlers = (RequestHandler[]) collectModules(RequestHandler.class);

		String sensitive = (String) context.getAttribute("sensitiveData");
		Set<String> sensitiveDataSet = new HashSet<String>();
		if (sensitive != null) {
			// Splits on a single comma or space, so "a, b" gives "a", "" and "b", and the empty
			// string ends up in the set too.
			String[] sensitiveData = sensitive.split("[, ]");
			for (int i = 0; i < sensitiveData.length; i++) {
				sensitiveDataSet.add(sensitiveData[i]);
			}
		}
		context.setAttribute("sensitiveDataSet", sensitiveDataSet);
		
		Boolean alwaysBool = (Boolean) context.getAttribute("always");
		// An absent attribute means false, so actions run only for requests carrying a NorvoVan
		// client.
		always = alwaysBool != null ? alwaysBool.booleanValue() : false;
		// A failed or missing class leaves the field null, and the public getter then substitutes
		// the default collector.
		if (errorReportDataCollector == null) {
			errorReportDataCollector = createDataCollector(
					(String) context.getAttribute("errorReportDataCollectorClass"));
		}
		if (historyDataCollector == null) {
			historyDataCollector = createDataCollector(
					(String) context.getAttribute("historyDataCollectorClass"));
		}		
	}
	
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		// A call made while this thread is already inside doFilter skips all NorvoVan handling and
		// only continues the chain.
		if (Boolean.TRUE.equals(recursionGuard.get())) {
			log.severe("Recursive call - just filter...");
			chain.doFilter(request, response);
			return;
		}
		// Set before the try so that the innermost finally always clears it, whichever branch
		// returns.
		recursionGuard.set(Boolean.TRUE);
		
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse res = (HttpServletResponse) response;
		NorvoVanClient norvoVanClient = null;
		ServletActionContext actionContext = null;
		boolean errorHandled = false;
		
		try {
			// The header carries URL-encoded name=value pairs; a client whose isInternal is true
			// is handled like a request under the internal path.
			String norvoVanHeader = req.getHeader("X-NorvoVan");
			boolean internalRequest = false;
			if (norvoVanHeader != null) {
				norvoVanClient = new NorvoVanClient(parseParams(norvoVanHeader));
				internalRequest = norvoVanClient.isInternal();
			}
			
			if (internalServletPath != null) {
				String servletPath = req.getServletPath();
				// With internal path "/nv/", a servlet path of exactly "/nv" is sent to the
				// console when the console module is loaded.
				if (consoleExtensionLoaded && servletPath.equals(internalServletPathNoSlash)) {
					redirectToConsole(req, res);
					return;
				}
				
				if (servletPath.startsWith(internalServletPath)) {
					internalRequest = true;
					String subPath = servletPath.substring(internalServletPath.length());
					// A single segment without a slash, such as "/nv/console" giving "console", is
					// redirected to the same URI with a trailing slash; an empty sub-path is not
					// redirected.
					if (subPath.length() > 0 && subPath.indexOf('/') == -1) {
						res.sendRedirect(req.getRequestURI() + "/");
						return;
					}

					// For "/nv/console/home" this gives "/console/home"; the wrapper makes
					// handlers see paths relative to the internal root.
					final String internalPath = "/" + subPath;
					HttpServletRequest iReq = new HttpServletRequestWrapper(req) {
						public String getServletPath() {
							return internalPath;
						}
					};
					
					// Created here so handlers receive it and the finally block closes and
					// destroys it.
					actionContext = new ServletActionContext(req, res, chain, context, 
							actionListeners, norvoVanClient, logSinkStore);
					// Handlers run in config order and the first one returning true ends the
					// request.
					for (int i = 0; i < requestHandlers.length; i++) { 
						if (requestHandlers[i].handle(iReq, res, null, actionContext)) {
							return;
						}
					}

					String staticFilesPath = "/static/";
					if (internalPath.startsWith(staticFilesPath)) {
						// "/static/" has 8 characters, so substring(7) keeps the leading slash:
						// "/static/css/a.css" becomes "/css/a.css", loaded from
						// "/norvovan-web-resources/css/a.css" on the classpath.
						String file = internalPath.substring(staticFilesPath.length() - 1);
						InputStream in = getClass().getResourceAsStream(
								"/norvovan-web-resources" + file);
						if (in != null) {
							log.finest("Serve static file: " + file);
							res.setContentType(filterConfig.getServletContext()
									.getMimeType(file));
							Date now = new Date();
							// Cache lifetime is one day: Expires is now plus 86400 seconds and
							// max-age matches.
							long ttlSeconds = 24 * 3600;
							synchronized (httpDateFormat) {
								res.addHeader("Last-Modified", httpDateFormat.format(now));
								res.addHeader("Expires", httpDateFormat.format(
										new Date(now.getTime() + ttlSeconds * 1000)));
							}
							res.addHeader("Cache-Control", "max-age=" + ttlSeconds);
							OutputStream out = res.getOutputStream();
							ByteCodec.copy(in, out);
							return;
						}
						else {
							// A missing resource falls through to the console redirect and the
							// client request listeners.
							log.info("File not found: " + file);
						}
					}
					
					// A plain GET with no parameters anywhere under the internal path also goes to
					// the console.
					if (consoleExtensionLoaded && "GET".equals(req.getMethod()) 
							&& req.getParameterMap().size() == 0) {
						redirectToConsole(req, res);
						return;
					}
					
					// Replaces any header-derived client with one whose only parameter "path" is
					// the sub-path, for example "console/home".
					if (servletPath.startsWith(internalServletPath)) {
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("path", servletPath.substring(internalServletPath.length()));
						norvoVanClient = new NorvoVanClient(params);
					}
				}
			}
			
			// Internal requests never reach the filter chain; the headers forbid caching, and if
			// no listener returns true the response is left as the listeners wrote it.
			if (internalRequest) {
				res.setDateHeader("Expires", 0);
				res.setHeader("Cache-Control", "private, no-store, no-cache, must-revalidate, max-stale=0");
				res.addHeader("Cache-Control", "post-check=0, pre-check=0");
				res.setHeader("Pragma", "no-cache");
				
				ActionInput input = new RequestListener(req);
				ActionOutput output = new ResponseActionOutput(res, norvoVanClient);
				for (int i = 0; i < clientRequestListeners.length; i++) { 
					if (clientRequestListeners[i].handleClientRequest(norvoVanClient, input, output)) {
						return;
					}
				}
				return;
			}
			
			// Without a client and with always off, no action context is created, so the finally
			// block does nothing for this request.
			if (norvoVanClient == null && !always) {
				chain.doFilter(request, response);
				return;
			}
			
			if (actionListeners.length > 0) {
				if (actionContext == null) {
					actionContext = new ServletActionContext(req, res, chain, context, 
							actionListeners, norvoVanClient, logSinkStore);
				}
				// Called for its effect on the action context; the returned id is discarded.
				if (always)
					actionContext.getId();
				actionContext.executeAction();
			}
			else {
				// With no action listeners configured, the request goes through the chain without
				// any action tracking.
				chain.doFilter(request, response);
			}
		}
		catch (Exception e) {
			// The error is recorded and the context closed before listeners see it; errorHandled
			// keeps the finally block from reporting a second time.
			if (actionContext != null) {
				actionContext.setError(e);
				actionContext.close();
			}
			notifyErrorListeners(norvoVanClient, actionContext, e);
			errorHandled = true;
			
			if (e instanceof IOException)
				throw (IOException) e;
			if (e instanceof ServletException)
				throw (ServletException) e;
			// Checked exceptions other than IOException and ServletException are logged and not
			// rethrown, so the request finishes as if it had succeeded.
			if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			else {
				e.printStackTrace();
				log.warning("Unexpected error while handling request: " 
						+ e.getClass().getName() + " " + e.getMessage());
			}
		}
		catch (Error error) {
			if (actionContext != null) {
				actionContext.setError(error);
				actionContext.close();
			}
			notifyErrorListeners(norvoVanClient, actionContext, error);
			errorHandled = true;
			throw error;
		}
		finally {
			if (log.isLoggable(Level.FINE)) {
				log.fine("Finalizing... " + actionContext);
			}
			try {
				if (actionContext != null) {
					// close may run a second time here after an error path has already closed the
					// context.
					actionContext.close();
					actionContext.destroy();
					
					// Without a thrown error, listeners are still notified when the log sink holds
					// a severe event that qualifies under shouldHandleErrors.
					boolean needsErrorHandling = !errorHandled 
							&& shouldHandleErrors(actionContext);
					if (!needsErrorHandling) {
						// The trigger is looked up on the request first, then on an existing
						// session without creating one; Boolean.FALSE cancels it, while any other
						// non-null value, even the string "false", fires the listeners with a null
						// error.
						Object trigger = request.getAttribute(ERROR_LISTENER_TRIGGER);
						if (trigger == null) {
							HttpSession session = req.getSession(false);
							if (session != null)
								trigger = session.getAttribute(ERROR_LISTENER_TRIGGER);
						}
						if (trigger != null && trigger instanceof Boolean 
								&& !((Boolean) trigger).booleanValue()) {
							trigger = null;
						}
						if (trigger != null) {
							log.info("Error listeners have been triggered by \"" + trigger + "\"");
							needsErrorHandling = true; 
						}
					}
					if (needsErrorHandling) {
						notifyErrorListeners(norvoVanClient, actionContext, null);
					}
				}
			}
			finally {
				// Nested in its own finally so the flag is cleared even if closing the context or
				// a listener throws.
				recursionGuard.set(null);
			}
		}
	}

	private void redirectToConsole(HttpServletRequest req, HttpServletResponse res)
			throws IOException {
		// Relies on the stored path ending in a slash: context "/app" and path "/nv/" give
		// "/app/nv/console/home".
		String consolePath = req.getContextPath() + internalServletPath + "console/home";
		res.sendRedirect(consolePath);
	}

	/**
	 * Each listener is isolated: an exception from one is logged and the rest still run; error is
	 * null when notification comes from the log sink or the trigger attribute.
	 */
	private void notifyErrorListeners(NorvoVanClientContext clientContext, 
			ActionContext executionContext, Throwable error) {
		for (int i = 0; i < errorListeners.length; i++) {
			try {
				errorListeners[i].handleError(clientContext, executionContext, error);
			} catch (Exception e) {
				log.log(Level.SEVERE, "Caught an error in LD error listener. " +
					"(It will not affect the application but the initial error " +
					"may not be logged as intended.)", e);
			}
		}
	}
	
	/**
	 * Shutdown extensions on the servlet undeploy (or filter destroy).
	 */
	public void destroy() {
		// A failing destroy listener is printed and skipped so the others and the store shutdown
		// still run.
		for (int i = 0; i < destroyListeners.length; i++) {
			try {
				destroyListeners[i].destroy();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		logSinkStore.destroy();
		log.finer("Sent exit signal to cache cleaner.");
	}
	
	/**
	 * Returns true only when the sink has a most severe event and either the any-severe flag is on
	 * or that event carries a throwable; no sink or no event gives false.
	 */
	protected boolean shouldHandleErrors(ActionContext actionContext) {
		LogSink sink = actionContext.getLogSink();
		if (sink != null) {
			LoggingEvent mostSevereEvent = sink.getMostSevereEvent();
			if (mostSevereEvent != null) {
				if (callErrorListenerOnAnySevere)
					return true;
				else
					return mostSevereEvent.hasThrowable();
			}
		}
		return false;
	}
	
	// Init
	
	/**
	 * Initializes extensions and their parameters based on parsed tokens 
	 * from config line.
	 * 
	 * @param tokens	tokens from config line.
	 */
	@SuppressWarnings("unchecked")
	private void loadExtensions(String[] tokens) {
		// Walks the tokens left to right: a token that resolves to a class starts a new extension,
		// and any other token is a parameter name, optionally followed by "=" and a value. For
		// "Foo level = 3 verbose Bar", Foo gets {level=3, verbose=""} and Bar gets {}; the pending
		// extension is initialized whenever the next class appears and once more after the loop.
		Class extClass = null;
		Map<String, Object> params = null;
		for (int i = 0; i < tokens.length; i++) {
			String token = tokens[i];
			Class ext = findExtensionClass(token, true);
			if (ext == null) {
				// A parameter before any class aborts loading with a RuntimeException, which
				// propagates out of init.
				if (extClass == null)
					throw new RuntimeException("First config token should be an extension class: " + token);
				int eqInd = i + 1;
				int valInd = eqInd + 1;
				if (eqInd < tokens.length && "=".equals(tokens[eqInd])) {
					i++;
					if (valInd < tokens.length) {
						i++;
						// The value token is consumed without a class lookup, so a value may equal
						// a class name.
						params.put(token, tokens[valInd]);
					}
					else {
						params.put(token, "");
					}
				}
				else {
					params.put(token, "");
				}
			}
			else {
				if (extClass != null)
					initExtension(extClass, params);
				extClass = ext;
				params = new HashMap<String, Object>();
			}
		}
		if (extClass != null)
			initExtension(extClass, params);
	}
	
	@SuppressWarnings("unchecked")
	private void initExtension(Class extClass, Map<String, Object> params) {
		log.fine("Init extension " + extClass + " with params: " + params);
		try {
			// Needs a public no-argument constructor; the instance is added to the list only after
			// its init succeeds, and any failure aborts the remaining extensions.
			NorvoVanExtension inst = (NorvoVanExtension) extClass.newInstance();
			inst.init(context, params);
			extensions.add(inst);
			if (extClass.getName().indexOf("Console") != -1) {
				consoleExtensionLoaded = true;
			}
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * With lookupPro set, "Foo" is first tried as "FooPro", and that inner call falls back to
	 * "Foo" when no Pro class exists. The warning fires only when a name that already ends in
	 * "Pro" is given with lookupPro set and only its plain variant is found.
	 */
	private Class findExtensionClass(String name, boolean lookupPro) {
		// "=" and quoted tokens containing spaces are never class names.
		if ("=".equals(name) || name.indexOf(' ') != -1)
			return null;
		
		// support ProExtension token for ProExtension modules
		if (lookupPro && !name.endsWith("Pro"))
			return findExtensionClass(name + "Pro", false);
		
		// The name is tried as a full class name first, then under each package in order, and the
		// first match wins.
		Class clazz = loadClass(name);
		if (clazz == null) {
			for (int i = 0; i < extensionPackages.length; i++) {
				clazz = loadClass(extensionPackages[i] + '.' + name); 
				if (clazz != null)
					break;
			}
		}

		// The length check stops the bare name "Pro" from being reduced to an empty string.
		if (clazz == null && name.length() > 3 && name.endsWith("Pro")) {
			String noProName = name.substring(0, name.length() - 3);
			clazz = findExtensionClass(noProName, false);
			if (clazz != null && lookupPro) {
				addWarning("Can't find " + name + " module in the classpath." 
					+ " (Do you have Pro edition?) Using " + noProName + " module instead.");
			}
		}
		return clazz;
	}

	/**
	 * Any exception from loading becomes null, which callers treat as "not a class".
	 */
	private Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Besides logging, warnings are kept without duplicates in the "ldWarnings" context attribute
	 * list, which is created on first use.
	 */
	private void addWarning(String msg) {
		log.severe(msg);
		@SuppressWarnings("unchecked")
		List<String> msgs = (List<String>) context.getAttribute("ldWarnings");
		if (msgs == null) {
			msgs = new ArrayList<String>(2);
			context.setAttribute("ldWarnings", msgs);
		}
		if (!msgs.contains(msg)) {
			msgs.add(msg);
		}
	}
	
	// Utils
	
	@SuppressWarnings("unchecked")
	private Object[] collectModules(Class clazz) {
		// The array is created with the requested component type so callers can cast it to, for
		// example, ActionListener[]; order follows the extension list.
		List list = new ArrayList();
		for (NorvoVanExtension object : extensions) {
			if (clazz.isAssignableFrom(object.getClass())) {
				list.add(object);
			}
		}
		log.fine("Found " + list.size() + " implementations of " + clazz.getName());
		return list.toArray((Object[]) Array.newInstance(clazz, 0));
	}
	
	protected ActionLogStore createLogSinkStore() {
		// Only a name containing a dot is treated as a class to load; loading failure aborts with
		// a RuntimeException, while a missing or undotted name falls through to automatic
		// selection.
		if (logSinkStoreClassName != null
				&& logSinkStoreClassName.indexOf('.') != -1) {
			try {
				Class clazz = Class.forName(logSinkStoreClassName);
				return (ActionLogStore) clazz.newInstance();
			} catch (Exception e) {
				throw new RuntimeException(
						"Error instantiating LogLinkStore class: "
								+ logSinkStoreClassName, e);
			}
		}
		SecurityManager sm = System.getSecurityManager();
		// A security manager whose class lives under com.google.apphosting selects the App Engine
		// store; otherwise the simple store is used.
		if (sm != null && sm.getClass().getName().startsWith("com.google.apphosting.")) {
			// GAE
			return new AppEngineLogSinkStore();
		}
		return new SimpleActionLogStore();
	}

	// Getters/setters 
	
	public String getLogSinkStoreClassName() {
		return logSinkStoreClassName;
	}

	public void setLogSinkStoreClassName(String logSinkStoreClassName) {
		this.logSinkStoreClassName = logSinkStoreClassName;
	}

	public ContextDataCollector getErrorReportDataCollector() {
		// Lazily supplies WebAppDataCollector when nothing was configured or the configured class
		// failed to load.
		if (errorReportDataCollector == null) {
			synchronized (this) {
				if (errorReportDataCollector == null) {
					errorReportDataCollector = new WebAppDataCollector();
				}
			}
		}
		return errorReportDataCollector;
	}

	public void setErrorReportDataCollector(ContextDataCollector errorReportDataCollector) {
		this.errorReportDataCollector = errorReportDataCollector;
	}

	public ContextDataCollector getHistoryDataCollector() {
		// Same lazy default as the error collector, using WebAppHistoryDataCollector.
		if (historyDataCollector == null) {
			synchronized (this) {
				if (historyDataCollector == null) {
					historyDataCollector = new WebAppHistoryDataCollector();
				}
			}
		}
		return historyDataCollector;
	}
	
	/**
	 * Returns null for a null name or any loading or instantiation failure (logged), leaving the
	 * caller's getter to provide its default.
	 */
	private static ContextDataCollector createDataCollector(String collectorClassName) {
		if (collectorClassName != null) {
			try {
				Class<ContextDataCollector> cdcClass = (Class<ContextDataCollector>) 
						Class.forName(collectorClassName);
				if (cdcClass == null)
					return null;
				return cdcClass.newInstance();
			}
			catch (Exception e) {
				log.log(Level.SEVERE, "Error loading data collector class: "
						+ collectorClassName, e);
				return null;
			}
		}
		return null;
	}

	public void setHistoryDataCollector(ContextDataCollector historyDataCollector) {
		this.historyDataCollector = historyDataCollector;
	}
	
	public String getInternalServletPath() {
		return internalServletPath;
	}

	public void setInternalServletPath(String internalServletPath) {
		// Normalizes both ends: "nv" becomes "/nv/" with the slashless form "/nv"; null clears
		// both fields.
		if (internalServletPath != null) {
			if (!internalServletPath.startsWith("/"))
				internalServletPath = "/" + internalServletPath;
			if (!internalServletPath.endsWith("/"))
				internalServletPath += "/";
			log.info("NorvoVan utils path: " + internalServletPath);
			this.internalServletPathNoSlash = 
					internalServletPath.substring(0, internalServletPath.length() - 1);
		}
		else {
			this.internalServletPathNoSlash = null;
		}
		this.internalServletPath = internalServletPath;
	}

	public String getConfig() {
		return config;
	}

	public void setConfig(String config) {
		this.config = config;
	}

	public void setActionAuthorizer(ActionAuthorizer authorizer) {
		// Stored under the interface's class name so extensions can read it through the shared
		// context.
		context.setAttribute(ActionAuthorizer.class.getName(), authorizer);
	}
	
	public ActionAuthorizer getActionAuthorizer() {
		return (ActionAuthorizer) context.getAttribute(ActionAuthorizer.class.getName());
	}
	
    /**
     * Names are lowercased and both parts URL-decoded: "A=1&b=x%20y" gives {a=1, b=x y}. A part
     * without a value such as "a=" is dropped, and in "a=b=c" only "b" is kept.
     */
    protected static Map<String, Object> parseParams(String params) {
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        String[] parts = params.split("&");
        for (int i = 0; i < parts.length; i++) {
            String[] nameval = parts[i].split("=");
            if (nameval.length >= 2) {
                try {
                    paramsMap.put(URLDecoder.decode(nameval[0], "UTF8").toLowerCase(), 
                            URLDecoder.decode(nameval[1], "UTF8"));
                }
                catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                }
            }
        }
        return paramsMap;
    }
    
    /**
     * Skips null keys and values, lowercases keys and joins the rest with "&" in the map's
     * iteration order.
     */
    public static String buildQueryString(Map<String, Object> paramsMap) {
        StringBuffer buf = new StringBuffer();
        Iterator<Map.Entry<String, Object>> entries = paramsMap.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, Object> entry = entries.next();
            String key = entry.getKey();
            Object value = entry.getValue();
            if (key == null || value == null)
                continue;
            if (buf.length() > 0)
                buf.append('&');
            try {
                buf.append(URLEncoder.encode(key.toLowerCase(), "UTF8")) 
                    .append('=') 
                    .append(URLEncoder.encode(value.toString(), "UTF8"));
            }
            catch (UnsupportedEncodingException uee) {
                uee.printStackTrace();
            }
        }
        return buf.toString();
    }
    
    /**
     * Splits the config text into tokens line by line: lines starting with "//" or "#" are
     * skipped, "=" is its own token, quoted text keeps its spaces, and "//" at the start of a
     * token ends the line. For example, Foo level=3 name="a b" // x gives Foo, level, =, 3, name,
     * =, a b.
     */
    private static String[] parseConfigTokens(String cfgString) {
        List<String> tokens = new ArrayList<String>();
        try {
            BufferedReader reader = new BufferedReader(new StringReader(cfgString));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("//") || line.startsWith("#"))
                    continue;
                for (int i = 0; i < line.length(); i++) {
                    char c = line.charAt(i);
                    if (!Character.isWhitespace(c)) {
                        if (c == '=') {
                            tokens.add("=");
                        }
                        else if (c == '"') {
                            // A backslash makes the following quote part of the string; the
                            // backslash stays in the text and only the pair backslash-quote is
                            // later turned into a quote. An unclosed quote takes the rest of the
                            // line.
                            boolean escaped = false;
                            i++;
                            int start = i;
                            while (i < line.length()) {
                                c = line.charAt(i);
                                if (c == '"' && !escaped)
                                    break;
                                else if (c == '\\') 
                                    escaped = true;
                                else 
                                    escaped = false;
                                i++;
                            }
                            String str = line.substring(start, i);
                            i++;
                            str = str.replace("\\\"", "\"");
                            tokens.add(str);
                        }
                        else {
                            if (c == '/' && i + 1 < line.length() && line.charAt(i + 1) == '/')
                                break; // escape comments
                            int start = i;
                            i++;
                            while (i < line.length()) {
                                char nc = line.charAt(i);
                                if (Character.isWhitespace(nc) || nc == '='  
                                        || nc == '"') {
                                    break;
                                }
                                i++;
                            }
                            tokens.add(line.substring(start, i));
                            // Steps back so the loop's increment lands on the delimiter, letting a
                            // following "=" or quote be read as its own token.
                            i--;
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tokens.toArray(new String[tokens.size()]);
    }
	
	/**
	 * Attributes set at runtime take precedence over init parameters of the same name; setting
	 * "internalServletPath" also updates the filter's normalized path fields.
	 */
	class AttributeContext implements NorvoVanContext {

		Map<String, Object> attributes = new HashMap<String, Object>();
		
		public Object getAttribute(String name) {
			Object found = attributes.get(name);
			if (found == null && filterConfig != null)
				found = filterConfig.getInitParameter(name); 
			return found;
		}

		public void setAttribute(String name, Object value) {
			attributes.put(name, value);
			if ("internalServletPath".equals(name))
				setInternalServletPath((String) value);
		}
		
		/**
		 * Delegates to the log sink store, so it depends on reloadSettings having created that
		 * store.
		 */
		public ActionLog getActionLog(String id) {
			return logSinkStore.releaseActionLog(id);
		}

		/**
		 * Returns the first formatter in config order, or null when there is none, and warns on
		 * every call when more than one is configured.
		 */
		public LogFormatter getLogFormatter() {
			LogFormatter formatter = null;
			if (logFormatters.length > 0) {
				formatter = logFormatters[0];
			}
			if (logFormatters.length > 1) {
				log.warning("There is more than one log formatter in the chain." 
						+ " Only the first one (" + formatter + ") will be used.");
			}
			return formatter;
		}
		
		
		public ContextDataCollector getErrorReportDataCollector() {
			return NorvoVanConnectorFilter.this.getErrorReportDataCollector();
		}
		public ContextDataCollector getHistoryDataCollector() {
			return NorvoVanConnectorFilter.this.getHistoryDataCollector();
		}
		@SuppressWarnings("unchecked")
		public <T> T findModule(Class<T> moduleClass) {
			for (NorvoVanExtension extension : extensions) {
				if (moduleClass.isAssignableFrom(extension.getClass())) {
					return (T) extension;
				}
			}
			return null;
		}
	}
}
