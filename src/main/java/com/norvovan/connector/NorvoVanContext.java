package com.norvovan.connector;

/**
 * Represents the runtime context of NorvoVan and a target application, shared by the threads
 * handling different actions and client requests.
 */
public interface NorvoVanContext
    extends AttributeHolder
{
    /**
     * AllowMonitoring looks up the client's bucket id here and treats null as "not found".
     */
    ActionLog getActionLog(String id);

    /**
     * Shared by all threads, like everything else on this context.
     */
    LogFormatter getLogFormatter();

    ContextDataCollector getErrorReportDataCollector();

    ContextDataCollector getHistoryDataCollector();

    <T> T findModule(Class<T> extensionClass);
}
