package com.norvovan.connector;

/**
 * Implements any additional authorization required to process client requests.
 *
 * @see ClientRequestListener
 */
public interface ClientRequestAuthorizer
{
}
