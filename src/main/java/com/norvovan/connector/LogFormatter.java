package com.norvovan.connector;

/**
 * Responsible for formatting {@link LoggingEvent} objects as text.
 */
public interface LogFormatter
{

    /**
     * Turns a single event into one piece of text.
     */
    String formatEvent(LoggingEvent event);

}
