/*
 * Decides whether a request may run an action by trying independent checks in turn and granting
 * access as soon as one passes. The checks are a user role, a regex on the lower-cased local
 * server name, a regex on the remote address, a regex on the lower-cased remote host name
 * confirmed by a forward lookup, and a named session attribute. init reads the settings from the
 * params map, and the setters compile the matching Pattern fields so each string and its pattern
 * stay in step. A check left null is skipped, so with none configured every request is refused.
 */
package com.norvovan.connector.servlet;

import com.norvovan.connector.ActionAuthorizer;
import com.norvovan.connector.ActionContext;
import com.norvovan.connector.NorvoVanClientContext;
import com.norvovan.connector.NorvoVanContext;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ServletActionAuthorizer implements ActionAuthorizer {
	private String userRole;
	private String remoteAddr;
	private Pattern remoteAddrPattern;
	private String remoteHost;
	private Pattern remoteHostPattern;
	private String serverName;
	private Pattern serverNamePattern;
	private String hasSessionAttribute;

	@Override
	public void init(NorvoVanContext globalContext, Map<String, Object> params) {
		// Each param must be a String or absent; any other type throws ClassCastException here.
		setUserRole((String) params.get("userRole"));
		setServerName((String) params.get("serverName"));
		setHasSessionAttribute((String) params.get("hasSessionAttribute"));
		setRemoteHost((String) params.get("remoteHost"));
		setRemoteAddr((String) params.get("remoteAddr"));
	}

	@Override
	public boolean isAuthorized(NorvoVanClientContext clientContext, ActionContext actionContext) {
		// Assumes a ServletActionContext; any other context type throws ClassCastException.
		ServletActionContext servletActionContext = (ServletActionContext) actionContext;
		HttpServletRequest request = servletActionContext.getRequest();
		if (userRole != null && request.isUserInRole(userRole))
			return true;
		if (serverNamePattern != null) {
			// matches() needs the whole name to fit, and the name is lower-cased, so a pattern
			// with upper-case letters fails unless it is case-insensitive.
			Matcher m = serverNamePattern.matcher(request.getLocalName().toLowerCase());
			if (m.matches())
				return true;
		}
		if (remoteAddrPattern != null) {
			// The address is matched as given, without lower-casing.
			Matcher m = remoteAddrPattern.matcher(request.getRemoteAddr());
			if (m.matches())
				return true;
		}
		if (remoteHostPattern != null) {
			Matcher m = remoteHostPattern.matcher(request.getRemoteHost().toLowerCase());
			if (m.matches()) {
				// a name from a reverse lookup counts only when it resolves back to the client's address
				try {
					InetAddress remote = InetAddress.getByName(request.getRemoteAddr());
					for (InetAddress addr : InetAddress.getAllByName(request.getRemoteHost()))
						if (addr.equals(remote))
							return true;
				} catch (UnknownHostException e) {
				}
			}
		}
		if (hasSessionAttribute != null) {
			// getSession(false) avoids creating a session just to check authorization.
			HttpSession session = request.getSession(false);
			if (session != null && session.getAttribute(hasSessionAttribute) != null)
				return true;
		}
		return false;
	}

	public String getHasSessionAttribute() {
		return hasSessionAttribute;
	}

	public void setHasSessionAttribute(String hasSessionAttribute) {
		this.hasSessionAttribute = hasSessionAttribute;
	}

	public String getRemoteHost() {
		return remoteHost;
	}

	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
		if (remoteHost != null)
			remoteHostPattern = Pattern.compile(remoteHost);
		else
			remoteHostPattern = null;
	}

	public String getRemoteAddr() {
		return remoteAddr;
	}

	public void setRemoteAddr(String remoteIP) {
		this.remoteAddr = remoteIP;
		if (remoteIP != null)
			this.remoteAddrPattern = Pattern.compile(this.remoteAddr);
		else
			remoteAddrPattern = null;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
		if (serverName != null)
			serverNamePattern = Pattern.compile(serverName);
		else
			serverNamePattern = null;
	}

	public String getUserRole() {
		return userRole;
	}

	public void setUserRole(String userRole) {
		this.userRole = userRole;
	}
}
