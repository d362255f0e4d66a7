package com.norvovan.connector;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Platform-independent representation for writing a response to a client
 * while handling an indirect request.
 */
public interface ActionOutput
{
    void setContentType(String type);

    void setCharacterEncoding(String encoding);

    /**
     * AllowMonitoring prints the whole body, then flushes and closes the writer.
     */
    PrintWriter getWriter()
        throws IOException;
    
}
