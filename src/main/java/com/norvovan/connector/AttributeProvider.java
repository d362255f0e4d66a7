package com.norvovan.connector;

/**
 * Represents an object with attributes.
 */
public interface AttributeProvider
{
    /**
     * Callers in this package treat null as "not set".
     */
    Object getAttribute(String name);

}
