/*
 * Hooks a logging framework so log collection can start and stop per client.
 */
package com.norvovan.connector;

public interface LoggingFrameworkDriver
{

    void init();

    void destroy();

    void startCollecting(NorvoVanClientContext clientContext);

    void stopCollecting(NorvoVanClientContext clientContext);


}
