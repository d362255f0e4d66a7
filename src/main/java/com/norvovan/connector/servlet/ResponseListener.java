/*
 * Wraps a servlet response so that headers, status codes, error codes and the content type are
 * passed on to the wrapped response and also recorded here, where collectors can read back what
 * was sent. All headers share one map: set calls replace a name's entry, add calls append through
 * MultiValueMaps, and getHeaderValues reads them back through the same helper.
 */
package com.norvovan.connector.servlet;

import com.norvovan.connector.ActionOutput;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import norvovan.repackaged.MultiValueMaps;

public class ResponseListener extends HttpServletResponseWrapper implements ActionOutput {
	/**
	 * Set calls store a plain String, while add calls go through MultiValueMaps, so values should
	 * be read back with getHeaderValues rather than by casting entries.
	 */
	HashMap<String, Object> headers = new HashMap<>();
	/**
	 * Stays 0 until a status or error is set through this wrapper; WebAppDataCollector leaves the
	 * code out in that case.
	 */
	int responseCode = 0;
	String responseText;
	String contentType;

	public ResponseListener(HttpServletResponse response) {
		super(response);
	}

	@Override
	public void setHeader(String name, String value) {
		super.setHeader(name, value);
		headers.put(name, value);
	}

	@Override
	public void addHeader(String name, String value) {
		super.addHeader(name, value);
		MultiValueMaps.addValue(headers, name, value);
	}

	@Override
	public void setIntHeader(String name, int value) {
		super.setIntHeader(name, value);
		headers.put(name, String.valueOf(value));
	}

	@Override
	public void addIntHeader(String name, int value) {
		super.addIntHeader(name, value);
		MultiValueMaps.addValue(headers, name, String.valueOf(value));
	}

	@Override
	public void setContentType(String type) {
		super.setContentType(type);
		contentType = type;
	}

	@Override
	public void sendError(int sc, String msg) throws IOException {
		// Both fields are assigned before delegating, so they stay recorded even if the wrapped
		// sendError throws IOException.
		this.responseCode = sc;
		this.responseText = msg;
		super.sendError(sc, msg);
	}

	@Override
	public void sendError(int sc) throws IOException {
		this.responseCode = sc;
		super.sendError(sc);
	}

	@Override
	public void setStatus(int sc) {
		this.responseCode = sc;
		super.setStatus(sc);
	}

	@Override
	public void setStatus(int sc, String sm) {
		this.responseCode = sc;
		this.responseText = sm;
		super.setStatus(sc, sm);
	}

	@Override
	public Set<String> getHeaderNames() {
		// Returns the live key set, holding only names set or added through this wrapper.
		return headers.keySet();
	}

	public List<String> getHeaderValues(String name) {
		return MultiValueMaps.getValues(headers, name);
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponseText() {
		return responseText;
	}

	@Override
	public String getContentType() {
		// Reports only a type set through this wrapper and returns null otherwise, without asking
		// the wrapped response.
		return contentType;
	}

}
