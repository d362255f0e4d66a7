package com.norvovan.connector;

/**
 * Listens for execution of actions in the target application (code being diagnosed).
 *
 * Implementations of this interface are usually plugged into the execution pipeline
 * of an application framework.
 */
public interface ActionListener
{
    /**
     * The listeners shown call executionContext.executeAction() on every path so that the action
     * proceeds.
     */
    void execute(NorvoVanClientContext clientContext, ActionContext executionContext)
        throws Exception;

}
