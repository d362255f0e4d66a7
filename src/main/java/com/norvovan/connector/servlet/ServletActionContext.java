/*
 * Holds the state of one servlet request as it passes through a series of action listeners and
 * then the filter chain. Each call to executeAction runs the next listener and advances
 * listenerIndex; once all have run, the next call adds an optional reply header and invokes the
 * filter chain with the recording ResponseListener in place of the raw response. Action logs live
 * on the thread-bound NorvoVanContextHolder stack: createActionLog pushes a new one only when none
 * is present, and destroy pops only in that case.
 */
package com.norvovan.connector.servlet;

import com.norvovan.connector.ActionContext;
import com.norvovan.connector.ActionInput;
import com.norvovan.connector.ActionListener;
import com.norvovan.connector.ActionLog;
import com.norvovan.connector.ActionLogStore;
import com.norvovan.connector.ActionOutput;
import com.norvovan.connector.NorvoVanContext;
import com.norvovan.connector.NorvoVanContextHolder;
import com.norvovan.connector.impl.ActionLogWrapper;

import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norvovan.repackaged.NorvoVanClient;

public class ServletActionContext extends ActionLogWrapper implements ActionContext {
	private static final Logger logger = Logger.getLogger(ServletActionContext.class.getName());

	HttpServletRequest request;
	HttpServletResponse response;
	FilterChain chain;
	NorvoVanContext norvoVanContext;
	ActionListener[] actionListeners;
	/**
	 * Index of the next listener; it only grows, so each listener runs at most once per context.
	 */
	int listenerIndex = 0;
	NorvoVanClient norvoVanClient;
	RequestListener requestListener;
	ResponseListener responseListener;
	ActionLogStore actionLogStore;
	boolean actionLogCreated = false;
	/**
	 * Kept here until this context creates the action log, then mirrored into it.
	 */
	boolean monitoredByClient = false;
	Throwable error;

	ServletActionContext(HttpServletRequest request, HttpServletResponse response, FilterChain chain,
			NorvoVanContext norvoVanContext, ActionListener[] actionListeners, NorvoVanClient norvoVanClient,
			ActionLogStore actionLogStore) {
		this.request = request;
		this.response = response;
		this.chain = chain;
		this.norvoVanContext = norvoVanContext;
		this.actionListeners = actionListeners;
		this.norvoVanClient = norvoVanClient;
		this.actionLogStore = actionLogStore;
		this.requestListener = new RequestListener(request);
		this.responseListener = new ResponseListener(response);
	}

	@Override
	public void executeAction() throws Exception {
		if (listenerIndex < actionListeners.length) {
			// A denied client is replaced by null, so this listener and every later step see no
			// client.
			if (norvoVanClient != null && norvoVanClient.isDenied())
				norvoVanClient = null;
			actionListeners[listenerIndex++].execute(norvoVanClient, this);
		} else { // end of action listeners reached => execute actual action
			// The header goes on the raw response before the chain runs, so it is set before any
			// body output.
			if (norvoVanClient != null && !norvoVanClient.isDenied() && norvoVanClient.isReplyRequested()) {
				String queryString = NorvoVanConnectorFilter.buildQueryString(norvoVanClient.replyParams);
				response.addHeader("X-NorvoVan-Reply", queryString);
			}
			// Passes the recording wrapper so status, headers and content type set downstream are
			// captured for the collectors.
			chain.doFilter(request, responseListener);
		}
	}

	@Override
	public ActionInput getInput() {
		return requestListener;
	}

	@Override
	public ActionOutput getOutput() {
		return responseListener;
	}

	@Override
	protected ActionLog createActionLog() {
		// A closed context yields no log.
		if (isClosed())
			return null;
		ActionLog actionLog = NorvoVanContextHolder.peekActionLog();
		// An existing log on the holder is reused with actionLogCreated left false, so destroy
		// will not pop a log it did not push.
		if (actionLog == null) {
			actionLog = actionLogStore.createActionLog();
			actionLog.setMonitoredByClient(monitoredByClient);
			NorvoVanContextHolder.pushActionLog(actionLog);
			actionLogCreated = true;
		} else {
			logger.info("ActionLog already exists in NorvoVanContextHolder: " + actionLog.getId());
		}
		return actionLog;
	}

	@Override
	public boolean isMonitoredByClient() {
		// Once this context owns the log, the log's flag is the one reported.
		if (actionLogCreated) {
			ActionLog actionLog = getActionLog();
			if (actionLog != null)
				return actionLog.isMonitoredByClient();
		}
		return monitoredByClient;
	}

	@Override
	public void setMonitoredByClient(boolean monitored) {
		this.monitoredByClient = monitored;
		if (actionLogCreated) {
			ActionLog actionLog = getActionLog();
			if (actionLog != null)
				actionLog.setMonitoredByClient(monitored);
		}
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	@Override
	public boolean isSessionAvailable() {
		return (request.getSession(false) != null);
	}

	@Override
	public void setSessionAttribute(String key, Object value) {
		// getSession() creates a session when none exists.
		request.getSession().setAttribute(key, value);
	}

	@Override
	public Object getSessionAttribute(String key) {
		// Checking first keeps a read from creating a session.
		if (request.getSession(false) == null)
			return null;
		return request.getSession().getAttribute(key);
	}

	protected NorvoVanContext getNorvoVanContext() {
		return norvoVanContext;
	}

	protected RequestListener getRequestListener() {
		return requestListener;
	}

	protected ResponseListener getResponseListener() {
		return responseListener;
	}

	@Override
	public Map<String, Object> getContextDataForErrorReport() {
		return norvoVanContext.getErrorReportDataCollector().getContextData(this, norvoVanContext);
	}

	@Override
	public Map<String, Object> getContextDataForHistory() {
		return norvoVanContext.getHistoryDataCollector().getContextData(this, norvoVanContext);
	}

	public Throwable getError() {
		return error;
	}

	protected void setError(Throwable error) {
		this.error = error;
	}

	@Override
	public void close() {
		// Only delegates; popping the action log from NorvoVanContextHolder is done separately in
		// destroy.
		super.close();
	}

	protected void destroy() {
		if (actionLogCreated) {
			logger.fine("Deleting ActionLog from NorvoVanContextHolder: " + getId());
			NorvoVanContextHolder.popActionLog();
		}
	}
}
