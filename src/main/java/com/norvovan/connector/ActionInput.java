package com.norvovan.connector;

/**
 * Platform-independent representation of data incoming with an action request.
 */
public interface ActionInput
{
    /**
     * Collect returns this value to the client under the "ctx" response parameter.
     */
    String getContextPath();

    /**
     * Callers in this package treat a null result as an absent parameter.
     */
    String getParameter(String name);

}
