package com.norvovan.connector;

import com.norvovan.connector.impl.DefaultErrorLog;

import java.util.Map;

/**
 * Collect installs WebAppErrorClassifier and calls categorize before saving, so the categories are
 * stored with the log.
 */
public interface ErrorLogClassifier {

    int getCategoryCount();

    String getCategoryTitle(int idx);

    /**
     * @param errorLog Transient object being created for the error in concern.
     */
    void categorize(DefaultErrorLog errorLog, Map<String, Object> actionContext, Throwable error);

}
