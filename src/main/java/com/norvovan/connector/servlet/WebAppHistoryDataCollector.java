/*
 * Narrows WebAppDataCollector for history entries to the request method and URL, the referer and
 * x-requested-with headers, parameters masked as in the parent, and the response code, message and
 * content type. It adds no server, session, attribute or "$ldHistory" data.
 */
package com.norvovan.connector.servlet;

import com.norvovan.connector.ActionContext;
import com.norvovan.connector.NorvoVanContext;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

public class WebAppHistoryDataCollector extends WebAppDataCollector {
	public WebAppHistoryDataCollector() {
		// An empty set drops Remote IP and User Principal, and an empty response set drops all
		// response headers.
		requestItemsToCollect = new LinkedHashSet<>();
		requestHeadersToCollect = new LinkedHashSet<>();
		requestHeadersToCollect.add("referer");
		requestHeadersToCollect.add("x-requested-with");
		responseHeadersToCollect = new LinkedHashSet<>();
	}

	@Override
	public Map<String, Object> getContextData(ActionContext context, NorvoVanContext norvoVanContext) {
		ServletActionContext actionContext = (ServletActionContext) context;
		Map<String, Object> data = new LinkedHashMap<>();
		// Session and request attribute flags are not consulted, so those sections never appear
		// here.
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
		}
		return data;
	}
}
