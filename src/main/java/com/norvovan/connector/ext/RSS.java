/*
 * Serves error reports as an RSS feed under the path /rss/ followed by a configured access token.
 * init refuses to start without that token, and handle answers only paths with the /rss/ prefix.
 * For those, handle checks authorization and then an exact token match before dispatching. It
 * sends requests with a non-empty 'kind' parameter to the inherited handleFind and all others to
 * handleHome. Failures become a 404 or 500 status plus handleError output. The list page is
 * produced by sendErrorLogsListPage, overridden here to render RSS XML through RssRenderer.
 */
package com.norvovan.connector.ext;

import com.norvovan.connector.ActionContext;
import com.norvovan.connector.NorvoVanClientContext;
import com.norvovan.connector.NorvoVanContext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norvovan.repackaged.RssRenderer;
import norvovan.repackaged.TextUtil;

/**
 * Console module serving NorvoVan RSS feed
 */
public class RSS extends Console {
    private static Logger log = Logger.getLogger(RSS.class.getName());
    
    /**
     * Set once by init and never null afterwards; it must equal the whole remainder of the request
     * path after the prefix.
     */
    private String accessToken;

    /**
     * Adjusts inherited Console settings before init runs: handler prefix /rss/, 100 entries per
     * page, and showRssLink turned off.
     */
    public RSS() {
        handlerPath = "/rss/";
        pageSize = 100;
        showRssLink = false;
    }

    @Override
    public void init(NorvoVanContext globalContext, Map<String, Object> params) {
        super.init(globalContext, params);
        accessToken = (String) getInitParam("accessToken");
        // Failing here at startup means handle can compare against accessToken without a null
        // check.
        if (TextUtil.isEmpty(accessToken)) {
            throw new RuntimeException("RSS module requires 'accessToken' parameter. Please check the NorvoVan Connector documentation.");
        }
    }

    /**
     * @return the feed path with the access token and the request's query parameters, except 'p' and 'm'
     */
    protected String getAccessPath(HttpServletRequest req) {
        StringBuilder buf = new StringBuilder();
        buf.append(handlerPath).append(accessToken);
        // The query part is rebuilt from getParameterNames rather than copied, with each value
        // URL-encoded in UTF-8 and a trailing '&' left in place. For example, /rss/abc?kind=x&p=2
        // becomes "/rss/abc?kind=x&".
        if (req.getQueryString() != null) {
            buf.append("?");
            
            Enumeration e = req.getParameterNames();
            while (e.hasMoreElements()) {
                
                String name = (String) e.nextElement();
                // 'p' and 'm' are dropped, so the returned path carries every other parameter,
                // with repeated names kept once per value.
                if ("p".equals(name) || "m".equals(name)) continue;
                String[] parameterValues = req.getParameterValues(name);
                for(int i=0; i<parameterValues.length; i++) {
                    try {
                        buf.append(name).append('=')
                          .append(
                             URLEncoder.encode(parameterValues[i], "UTF-8"))
                          .append("&");
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }
                }
            }            
        }
        return buf.toString();
    }
    
    @Override
    public boolean handle(HttpServletRequest req, HttpServletResponse resp,
                          NorvoVanClientContext clientContext,
                          ActionContext actionContext)
      throws IOException, ServletException {

        String path = req.getServletPath();

        // Returns false for other paths so the request can go elsewhere; returns true once this
        // module has written any response, error responses included.
        if (path.startsWith(handlerPath)) {
            if (!isAuthorized(clientContext, actionContext)) {
                resp.sendError(HttpServletResponse.SC_FORBIDDEN);
                return true;
            }

            // Everything after the prefix counts as the token, so "/rss/abc/x" yields "abc/x" and
            // fails the equality check below.
            String requestedToken = path.substring(handlerPath.length());

            // The comparison is exact and case-sensitive, and a mismatch is answered with 403.
            if (!accessToken.equals(requestedToken)) {
                log.severe("Invalid access token. Not allowed access to RSS.");
                resp.sendError(HttpServletResponse.SC_FORBIDDEN);
                return true;
            }

            try {
                String searchKind = req.getParameter("kind");
                if (!TextUtil.isEmpty(searchKind)) {
                    handleFind(req, resp);
                } else {
                    handleHome(req, resp);
                }
            } catch (Exception e) {
                // The status is set before handleError runs: NotFoundException maps to 404 and
                // every other exception to 500.
                if (e instanceof NotFoundException) {
                    resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
                } else {
                    resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
                handleError(resp, e.getMessage(), e);
            }

            return true;
        }

        return false;
    }

    @Override
    protected void sendErrorLogsListPage(HttpServletResponse resp,
                                         HashMap<String,Object> params)
      throws IOException {

        // The token is placed in the render parameters so RssRenderer receives it along with the
        // page data.
        params.put("accessToken", accessToken);

        String page = new RssRenderer().render(params);
        
        // The page is sent as application/rss+xml in UTF-8 instead of the console's usual page.
        resp.setContentType("application/rss+xml");
        resp.setCharacterEncoding("UTF-8");
        resp.getWriter().append(page);
    }
}
