package com.norvovan.connector;

/**
 * Listens for client-initiated requests. These requests are normally not attached to a given context and
 * so processed mostly out of context.
 */
public interface ClientRequestListener
{
    /**
     * In AllowMonitoring, false means the request is not meant for it; true means it handled the
     * request, even when no body was written.
     */
    boolean handleClientRequest(NorvoVanClientContext clientContext, ActionInput context, ActionOutput response)
        throws Exception;

}
