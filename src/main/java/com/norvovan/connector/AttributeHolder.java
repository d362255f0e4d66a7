package com.norvovan.connector;

/**
 * Represents an object in which data can be stored, such as the {@link NorvoVanContext}.
 */
public interface AttributeHolder
    extends AttributeProvider
{
    /**
     * Collect publishes flags and its error classifier here under class-name keys for other
     * modules.
     */
    void setAttribute(String name, Object o);

}
