/*
 * Pluggable check that decides whether a client may monitor an action, set up once with
 * configuration.
 */
package com.norvovan.connector;

import java.util.Map;

public interface ActionAuthorizer {

    void init(NorvoVanContext globalContext, Map<String, Object> paramMap);

    boolean isAuthorized(NorvoVanClientContext clientContext, ActionContext executionContext);

}
