package com.norvovan.connector;

import java.util.Map;

/**
 * Responsible for compiling user gathered data from application runtime state.
 */
public interface ContextDataCollector
{
    /**
     * This method may be called several times - for error reporting and for historical info.
     */
    Map<String, Object> getContextData(ActionContext executionContext, NorvoVanContext globalContext);

}
