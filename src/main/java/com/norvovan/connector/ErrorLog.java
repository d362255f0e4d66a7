package com.norvovan.connector;

import java.util.Date;

/**
 * Represents an error and its context.
 * An error log is created by an {@link ErrorListener}.
 */
public interface ErrorLog {


    /**
     * Formats of the log data that can be requested using {@link #getAppLog}.
     */
    enum LogDataType {
        /**
         * Formats accepted by getAppLog.
         */
        JSON,
        JSON_OBJECT,
        BYTES,
    }

    /**
     * Formats accepted by getContextData.
     */
    enum ContextDataType {
        OBJECT_MAP,
        JSON,
        BYTES,
    }


    /**
     * This is the identifier that ErrorLogStore.save returns.
     */
    String getId();

    Date getTime();

    String getProject();

    String getHost();

    String getUrl();

    int getErrorCode();

    String getType();

    String getMessage();

    String getStackTrace();

    String getUser();

    Object getContextData(ContextDataType contentType);

    Object getAppLog(LogDataType contentType);

    String getLogSnippet();


    /**
     * The maximum number of categories that the implementation has reserved to categorize the log.
     */
    int getMaxCategories();

    /**
     * idx ranges over the categories reserved by getMaxCategories. The signature is read back
     * through getCategorySignature.
     */
    void setCategory(int idx, String value, String signature);


    String getCategoryValue(int idx);

    /**
     * @see #setCategory(int, String, String)
     */
    String getCategorySignature(int idx);

}
