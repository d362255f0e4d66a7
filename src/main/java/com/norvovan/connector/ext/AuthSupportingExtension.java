package com.norvovan.connector.ext;

import com.norvovan.connector.ActionAuthorizer;
import com.norvovan.connector.ActionContext;
import com.norvovan.connector.NorvoVanClientContext;
import com.norvovan.connector.NorvoVanContext;

import java.util.Map;
import java.util.logging.Logger;

/**
 * Base class for extensions that support authorization. The authorizer class name must point to a custom
 * authorization implementation or be "servlet" for servlet authorization.
 */
public abstract class AuthSupportingExtension
    extends AbstractExtension
{

    private static Logger log = Logger.getLogger(AuthSupportingExtension.class.getName());

    private ActionAuthorizer authorizer;


    @Override
    public void init(NorvoVanContext globalContext, Map<String, Object> params)
    {
        super.init(globalContext, params);

        // Also accepts a global context attribute named "authorizer".
        String aname = (String) getInitParam("authorizer", true);
        // "servlet" is shorthand for the servlet authorizer class name.
        if ("servlet".equals(aname)) {
            aname = "com.norvovan.connector.servlet.ServletActionAuthorizer";
        }
        if (aname != null) {
            try {
                Class<?> aclass = Class.forName(aname);
                authorizer = (ActionAuthorizer) aclass.newInstance();
                // The authorizer receives the same params map as this extension.
                authorizer.init(globalContext, params);
                log.info("Initialized action monitoring authorizer: " + authorizer);
            } catch (Exception e) {
                // Any failure to load or initialize the configured authorizer aborts this
                // extension's init.
                throw new RuntimeException("Error initializing authorizer " + aname, e);
            }
        }

        // fall back to an authorizer stored in the global context
        if (authorizer == null) {
            // Keyed by the ActionAuthorizer interface name. This may also be null, which leaves
            // every request authorized.
            authorizer = (ActionAuthorizer) globalContext.getAttribute(ActionAuthorizer.class.getName());
        }

    }


    /**
     * Indicates if the caller is allowed to monitor the current action.
     * Returns {@code true} when no authorizer is configured.
     */
    protected boolean isAuthorized(NorvoVanClientContext clientContext, ActionContext actionContext) {
        if (authorizer != null) {
            return authorizer.isAuthorized(clientContext, actionContext);
        }
        return true;
    }


}
