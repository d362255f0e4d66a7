package com.norvovan.connector;

import java.util.Map;

/**
 * Provides information and control for the current action.
 */
public interface ActionContext
    extends ActionLog
{
    /**
     * ActionContext extends ActionLog, so the action's id, log sink and attributes come from this
     * same object.
     */
    ActionInput getInput();

    /**
     * AllowMonitoring sets the encoding and content type before it asks for the writer.
     */
    ActionOutput getOutput();

    /**
     * Call this method in {@link ActionListener#execute} to let the current action proceed.
     */
    void executeAction()
        throws Exception;

    /**
     * Modify the flag indicating that this action is being monitored by a client and its logs must be collected.
     */
    void setMonitoredByClient(boolean monitored);


    /**
     * Check if this action is being monitored by a client.
     */
    boolean isMonitoredByClient();


    /**
     * Collect context application state that will be bundled in case the action signals an error.
     */
    Map<String, Object> getContextDataForErrorReport();

    /**
     * Collect limited context application state that will be bundled with monitoring results.
     */
    Map<String, Object> getContextDataForHistory();


    /**
     * Check for the availability of a session.
     */
    boolean isSessionAvailable();

    /**
     * Attach an object to a session in the application server (like HttpSession).
     */
    void setSessionAttribute(String name, Object o);

    /**
     * Get an object attached to the session in the application server (like HttpSession).
     */
    Object getSessionAttribute(String name);

}
