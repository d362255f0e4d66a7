package com.norvovan.connector;

/**
 * The object with this interface declared may intercept enclosing runtime being shutdown or stopped.
 */
public interface DestroyListener {

    /**
     * Collect releases its logging framework drivers here.
     */
    void destroy();

}
