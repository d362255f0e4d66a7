/*
 * Sorts a collected error into three categories (exception class, throwing method, controller) by
 * feeding the throwable, the request context data and the log's JSON application log into an
 * ExceptionSummary. The summary's message, URL, log snippet, stack trace and report facts are then
 * copied back onto the error log.
 */
package com.norvovan.connector.impl;

import com.norvovan.connector.ErrorLog;
import com.norvovan.connector.ErrorLogClassifier;

import java.util.Map;

import norvovan.repackaged.ExceptionSummary;

import org.json.simple.JSONObject;

public class WebAppErrorClassifier implements ErrorLogClassifier {

    @Override
    public int getCategoryCount() {
        return 3;
    }

    @Override
    public String getCategoryTitle(int category) {
        switch (category) {
            case 0:
                return "Exception Class";
            case 1:
                return "Throwing Method";
            case 2:
                return "Controller";
            default:
                // An index outside 0 to 2 gets the placeholder title "?" rather than an exception.
                return "?";
        }
    }

    /**
     * The throwable and request are recorded before processLog runs. The report facts are also put
     * into the caller's aContextData under "$ldFacts", so that map must accept puts. Each category
     * is set only when its fact key is present: if no "RefController" fact exists, category 2
     * stays unset.
     */
    public void categorize(DefaultErrorLog errorLog, Map<String, Object> aContextData, Throwable aCollectedError) {
        ExceptionSummary exceptionSummary = new ExceptionSummary();
        exceptionSummary.recordThrowable(aCollectedError);
        exceptionSummary.recordRequest(aContextData);
        exceptionSummary.processLog((JSONObject) errorLog.getAppLog(ErrorLog.LogDataType.JSON_OBJECT));

        errorLog.setMessage(exceptionSummary.getExceptionMessage());
        errorLog.setUrl(exceptionSummary.getRequestUrl());
        errorLog.setLogSnippet(exceptionSummary.getLogSnippet());
        Map<String,String> facts = exceptionSummary.getReportData();
        aContextData.put("$ldFacts", facts);
        errorLog.setStackTrace(facts.get("FirstLoggedExceptionStackTrace"));

        String causeClass = facts.get("FirstLoggedCauseClass");
        if (causeClass != null) {
            errorLog.setCategory(0, causeClass, facts.get("FirstLoggedCauseFQCN"));
        }
        String causeSource = facts.get("FirstLoggedCauseSource");
        if (causeSource != null) {
            errorLog.setCategory(1, causeSource, facts.get("FirstLoggedCauseSourceFull"));
        }
        String controller = facts.get("RefController");
        if (controller != null) {
            // A controller has only one name, so it is passed as both the short and the full
            // category value.
            errorLog.setCategory(2, controller, controller);
        }
    }

}
