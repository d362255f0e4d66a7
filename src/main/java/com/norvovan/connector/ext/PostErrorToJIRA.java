package com.norvovan.connector.ext;

import com.norvovan.connector.NorvoVanContext;

import java.util.Map;

/**
 * ErrorListener that sends error details to a NorvoVan 2.0 REST endpoint
 * on the given 'server'. The target JIRA project is specified in the
 * initialization parameter "project", which is also used as the API key.
 */
public class PostErrorToJIRA extends PostErrorToMyNorvoVan {
	protected String jiraProjectKey;

	@Override
	public void init(NorvoVanContext globalContext, Map<String, Object> params) {
		super.init(globalContext, params);

		// The raw parameter is checked, because the superclass has already put its default server
		// into bdServer.
		if (getInitParam("server", false) == null) {
			throw new IllegalArgumentException("PostErrorToJIRA requires 'server' parameter");
		}

		jiraProjectKey = (String) getInitParam("project", false);
		if (jiraProjectKey == null) {
			throw new IllegalArgumentException("PostErrorToJIRA requires 'project' parameter");
		}
		if (!bdServer.contains("/rest/norvovan/")) {
			bdServer += "/rest/norvovan/2.0";
		}
	}

	@Override
	protected Object getInitParam(String name, boolean acceptGlobal, Object defaultValue) {
	    // While super.init runs, jiraProjectKey is still null. The fallback to "project" is what
	    // lets the superclass's required apiKey check pass.
	    if ("apiKey".equals(name)) {
	        return (jiraProjectKey != null)? jiraProjectKey : getInitParam("project", false);
	    }
	    return super.getInitParam(name, acceptGlobal, defaultValue);
	}
	
	@Override
	protected synchronized boolean obtainUploadToken() {
		token = "JIRA";
		return true;
	}
}
