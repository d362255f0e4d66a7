package com.norvovan.connector;

/**
 * Intercepts errors in the executed action.
 */
public interface ErrorListener
{

    /**
     * Collect saves an ErrorLog here and attaches it to the action as an attribute.
     */
    void handleError(NorvoVanClientContext clientContext, ActionContext context, Throwable error);

}
