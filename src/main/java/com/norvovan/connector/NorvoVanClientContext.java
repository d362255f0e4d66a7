package com.norvovan.connector;

/**
 * Represents a single client request and context.
 * The object of this class can be passed to {@link ClientRequestListener}s
 * and {@link ActionListener}s.
 */
public interface NorvoVanClientContext
{

    /**
     * Request parameter names. getlog carries the bucket id that AllowMonitoring serves.
     */
    String LD_REQ_SAVE_LOG = "logme";
    String LD_REQ_GET_LOG = "getlog";


    /**
     * Retrieves a parameter passed with the request.
     */
    Object getRequestParameter(String paramName);

    /**
     * Adds a parameter to the response that will be passed to the client.
     */
    void setResponseParameter(String paramName, Object paramValue);


    /**
     * Changes the state of this object to "denied", indicating that the incoming request is not allowed to be
     * processed.
     */
    void deny();

    /**
     * Verifies the state of this object is "denied", which indicates that incoming request not allowed to be processed.
     */
    boolean isDenied();
    
}
