/*
 * A FileAttachment holding a name, a content type and either a byte array or an InputStream,
 * depending on the constructor used.
 */
package com.norvovan.connector.impl;

import com.norvovan.connector.FileAttachment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class SimpleFileAttachment implements FileAttachment {
    private String name;
    private String contentType;
    private byte[] bytes;
    private InputStream stream;

    public SimpleFileAttachment (String name, String contentType, byte[] bytes) {
        this.name = name;
        this.contentType = contentType;
        this.bytes = bytes;
    }

    public SimpleFileAttachment (String name, String contentType, InputStream stream) {
        this.name = name;
        this.contentType = contentType;
        this.stream = stream;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * With bytes, each call returns a fresh ByteArrayInputStream, so the content can be read
     * repeatedly. With the stream constructor, every call returns the same stream object.
     */
    public InputStream getInputStream() {
        if (bytes != null) {
            return new ByteArrayInputStream(bytes);
        }
        return stream;
    }

    public String getName() {
        return name;
    }
}
