package com.norvovan.connector;

import java.io.InputStream;

/**
 * Abstracts a file attachment to a request.
 */
public interface FileAttachment
{

    /**
     * Describes one file uploaded with a request.
     */
    String getName();

    String getContentType();

    InputStream getInputStream();

}
