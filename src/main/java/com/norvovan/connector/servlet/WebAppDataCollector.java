/*
 * Builds an ordered, nested map describing a servlet request for error reports: request method,
 * URL, headers, remote IP and user; parameters; the response code, message, headers and content
 * type recorded by ResponseListener; server host and uptime; and, when the context enables them,
 * session and request attributes, plus the "$ldHistory" session list. Each section is added only
 * when it has entries. Credential headers are shown as "[removed]", parameters named in the
 * context's "sensitiveDataSet" are masked, and attribute values are cut to maxAttributeLength. The
 * header and attribute *ToCollect sets are allow-lists of lower-cased names, where null means
 * collect everything, so subclasses narrow the output by filling them.
 */
package com.norvovan.connector.servlet;

import com.norvovan.connector.ActionContext;
import com.norvovan.connector.ContextDataCollector;
import com.norvovan.connector.NorvoVanContext;

import java.net.InetAddress;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import norvovan.repackaged.TextUtil;
import norvovan.repackaged.TimeFormatter;

public class WebAppDataCollector implements ContextDataCollector {
	/**
	 * Character limit passed to TextUtil.truncate for attribute values.
	 */
	protected int maxAttributeLength = 400;
	/** Headers carrying credentials or session ids, whose values are removed from the data */
	protected static final Set<String> sensitiveHeaders = new HashSet<>(
			Arrays.asList("authorization", "proxy-authorization", "cookie", "set-cookie"));
	/**
	 * Matched exactly against the labels "Remote IP" and "User Principal"; an empty set drops
	 * both, null keeps both.
	 */
	protected Set<String> requestItemsToCollect;
	/**
	 * Holds lower-cased header names; an empty set collects no headers.
	 */
	protected Set<String> requestHeadersToCollect;
	protected Set<String> responseHeadersToCollect;
	protected Set<String> sessionAttrsToCollect;
	protected Set<String> requestAttrsToCollect;

	@Override
	public Map<String, Object> getContextData(ActionContext context, NorvoVanContext norvoVanContext) {
		// A null context yields an empty map.
		ServletActionContext actionContext = (ServletActionContext) context;
		Map<String, Object> data = new LinkedHashMap<>();
		if (actionContext != null) {
			Map<String, Object> requestMeta = getRequestMetaData(actionContext);
			if (requestMeta != null && requestMeta.size() > 0)
				data.put("Request", requestMeta);
			Map<String, Object> params = getRequestParams(actionContext);
			if (params != null && params.size() > 0)
				data.put("Request Params", params);
			Map<String, Object> responseMeta = getResponseMetaData(actionContext);
			if (responseMeta != null && responseMeta.size() > 0)
				data.put("Response", responseMeta);
			Map<String, Object> serverMeta = getServerMetaData(actionContext);
			if (serverMeta != null && serverMeta.size() > 0)
				data.put("Server", serverMeta);
			if (norvoVanContext != null) {
				// Only a Boolean true enables this; a String "true" or a missing attribute leaves
				// the section out.
				Object sFlag = norvoVanContext.getAttribute("collect-session-attrs");
				if (sFlag instanceof Boolean && (Boolean) sFlag) {
					// collect session attributes only when enabled in the context
					Map<String, Object> sessionAttrs = getSessionAttributes(actionContext);
					if (sessionAttrs != null && sessionAttrs.size() > 0)
						data.put("Session Attributes", sessionAttrs);
				}
				Object rFlag = norvoVanContext.getAttribute("collect-request-attrs");
				if (rFlag instanceof Boolean && (Boolean) rFlag) {
					// collect request attributes only when enabled in the context
					Map<String, Object> reqAttrs = getRequestAttributes(actionContext);
					if (reqAttrs != null && reqAttrs.size() > 0)
						data.put("Request Attributes", reqAttrs);
				}
			}
			if (actionContext.isSessionAvailable()) {
				@SuppressWarnings("unchecked")
				LinkedList<String> history = (LinkedList<String>) actionContext.getSessionAttribute("$ldHistory");
				if (history != null)
					data.put("$ldHistory", history);
			}
		}
		return data;
	}

	protected Map<String, Object> getServerMetaData(ServletActionContext actionContext) {
		Map<String, Object> serverMeta = new LinkedHashMap<>();
		try {
			// If the local host cannot be resolved, "Host Name" is simply left out.
			InetAddress addr = InetAddress.getLocalHost();
			serverMeta.put("Host Name", addr.getHostName());
		} catch (Exception e) {
		}
		serverMeta.put("Server Time", new Date().toString());
		// Put even when null, so the key can appear with a null value.
		serverMeta.put("Instance ID", actionContext.getNorvoVanContext().getAttribute("instanceId"));
		// Read as epoch milliseconds; for a start 90000 ms ago, formatDuration receives 90000.
		Long startupTime = (Long) actionContext.getNorvoVanContext().getAttribute("startupTime");
		if (startupTime != null) {
			serverMeta.put("Start Time", new Date(startupTime).toString());
			serverMeta.put("Up Time", TimeFormatter.formatDuration(System.currentTimeMillis() - startupTime));
		}
		return serverMeta;
	}

	protected Map<String, Object> getRequestMetaData(ServletActionContext actionContext) {
		Map<String, Object> requestMeta = new LinkedHashMap<>();
		HttpServletRequest request = actionContext.getRequest();
		requestMeta.put("Method", request.getMethod());
		requestMeta.put("Request URL", request.getRequestURL().toString());
		// TreeMap keeps the header names sorted.
		Map<String, Object> headers = new TreeMap<>();
		Enumeration<String> headerNames = request.getHeaderNames();
		while (headerNames.hasMoreElements()) {
			String name = headerNames.nextElement();
			// The allow-list is checked before masking, so a sensitive header outside the list is
			// left out entirely rather than shown as removed.
			if (requestHeadersToCollect != null && !requestHeadersToCollect.contains(name.toLowerCase()))
				continue;
			if (sensitiveHeaders.contains(name.toLowerCase())) {
				headers.put(name, "[removed]");
				continue;
			}
			List<String> headerValues = new ArrayList<>();
			Enumeration valueEnum = request.getHeaders(name);
			while (valueEnum.hasMoreElements())
				headerValues.add(valueEnum.nextElement().toString());
			// One value is stored as a string and several as a list; two Accept headers give a
			// two-element list.
			if (headerValues.size() == 1)
				headers.put(name, headerValues.get(0));
			else
				headers.put(name, headerValues);
		}
		if (headers.size() > 0)
			requestMeta.put("Headers", headers);
		if (requestItemsToCollect == null || requestItemsToCollect.contains("Remote IP"))
			requestMeta.put("Remote IP", request.getRemoteAddr());
		if (requestItemsToCollect == null || requestItemsToCollect.contains("User Principal")) {
			Principal principal = request.getUserPrincipal();
			if (principal != null)
				requestMeta.put("User Principal", principal.getName());
		}
		return requestMeta;
	}

	protected Map<String, Object> getRequestParams(ServletActionContext actionContext) {
		Map<String, Object> params = new TreeMap<>();
		HttpServletRequest request = actionContext.getRequest();
		Enumeration paramNames = request.getParameterNames();
		@SuppressWarnings("unchecked")
		Set<String> sensitiveDataSet = (Set<String>) actionContext.getNorvoVanContext()
				.getAttribute("sensitiveDataSet");
		if (paramNames.hasMoreElements()) {
			while (paramNames.hasMoreElements()) {
				String name = (String) paramNames.nextElement();
				String[] values = request.getParameterValues(name);
				// For ?id=1&id=2 with "id" in sensitiveDataSet, the entry becomes "[removed (2
				// values)]"; names are matched case-sensitively.
				if (values.length > 1) {
					if (sensitiveDataSet != null && sensitiveDataSet.contains(name))
						params.put(name, "[removed (" + values.length + " values)]");
					else
						params.put(name, Arrays.asList(values));
				} else {
					if (sensitiveDataSet != null && sensitiveDataSet.contains(name))
						params.put(name, "[removed]");
					else
						params.put(name, values[0]);
				}
			}
		}
		return params;
	}

	protected Map<String, Object> getResponseMetaData(ServletActionContext actionContext) {
		Map<String, Object> responseMeta = new LinkedHashMap<>();
		ResponseListener responseListener = actionContext.getResponseListener();
		// A status never set through the wrapper reads as 0 and is omitted.
		if (responseListener.getResponseCode() != 0)
			responseMeta.put("Code", String.valueOf(responseListener.getResponseCode()));
		if (responseListener.getResponseText() != null)
			responseMeta.put("Message", responseListener.getResponseText());
		Map<String, Object> headers = new TreeMap<>();
		// Only headers that went through ResponseListener are visible here.
		for (String name : responseListener.getHeaderNames()) {
			if (responseHeadersToCollect != null && !responseHeadersToCollect.contains(name.toLowerCase()))
				continue;
			if (sensitiveHeaders.contains(name.toLowerCase())) {
				headers.put(name, "[removed]");
				continue;
			}
			List<String> values = responseListener.getHeaderValues(name);
			if (values.size() == 1)
				headers.put(name, values.get(0));
			else
				headers.put(name, values);
		}
		if (headers.size() > 0)
			responseMeta.put("Headers", headers);
		if (responseListener.getContentType() != null)
			responseMeta.put("Content Type", responseListener.getContentType());
		return responseMeta;
	}

	protected Map<String, Object> getSessionAttributes(ServletActionContext actionContext) {
		HttpServletRequest req = actionContext.getRequest();
		// Returns null when there is no session, without creating one.
		HttpSession session = req.getSession(false);
		if (session != null) {
			Map<String, Object> sessionAttrs = new LinkedHashMap<>();
			Enumeration<String> attrNames = session.getAttributeNames();
			while (attrNames.hasMoreElements()) {
				String attr = attrNames.nextElement();
				if (sessionAttrsToCollect != null && !sessionAttrsToCollect.contains(attr.toLowerCase()))
					continue;
				sessionAttrs.put(attr, filterAttributeValue(session.getAttribute(attr)));
			}
			return sessionAttrs;
		} else
			return null;
	}

	protected Map<String, Object> getRequestAttributes(ServletActionContext actionContext) {
		HttpServletRequest req = actionContext.getRequest();
		Enumeration<String> attrNames = req.getAttributeNames();
		// Stays null when no attribute passes the filter, and the caller then adds no section.
		Map<String, Object> requestAttrs = null;
		while (attrNames.hasMoreElements()) {
			String attr = attrNames.nextElement();
			if (requestAttrsToCollect != null && !requestAttrsToCollect.contains(attr.toLowerCase()))
				continue;
			if (requestAttrs == null)
				requestAttrs = new LinkedHashMap<>();
			requestAttrs.put(attr, filterAttributeValue(req.getAttribute(attr)));
		}
		return requestAttrs;
	}

	public String filterAttributeValue(Object value) {
		if (value == null)
			return "<null>";
		if (value instanceof String)
			return TextUtil.truncate((String) value, maxAttributeLength);
		if (value instanceof Number || value instanceof Boolean)
			return value.toString();
		// Object arrays are summarized by component type and length, so a String[3] gives "class
		// java.lang.String[3]"; primitive arrays fall through to toString.
		if (value instanceof Object[]) {
			Object[] objs = (Object[]) value;
			return String.format("%s[%d]", objs.getClass().getComponentType(), objs.length);
		}
		// Any other object is rendered with toString and truncated like a string.
		String text = value.toString();
		return TextUtil.truncate(text, maxAttributeLength);
	}
}
