/*
 * Module initialized with the shared context and its configuration parameters.
 */
package com.norvovan.connector;

import java.util.Map;

public interface NorvoVanExtension
{

    void init(NorvoVanContext globalContext, Map<String, Object> params);


}
