/*
 * Serializable value object for one error report, filled through setters and read through ErrorLog
 * getters. The timestamp defaults to the creation time, and getTime turns it into a cached Date.
 * Ten category slots each pair a value with a signature at the same index. The raw application-log
 * and context bytes are held here for AbstractErrorLog, which reaches them only through the
 * protected accessors.
 */
package com.norvovan.connector.impl;

import com.norvovan.connector.ErrorLog;

import java.io.Serializable;
import java.util.Date;

import norvovan.repackaged.AbstractErrorLog;

public class DefaultErrorLog extends AbstractErrorLog implements ErrorLog, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Defaults to the moment the object is created, until setTime replaces it.
     */
    private long timestamp = System.currentTimeMillis();
    private String id;
    private String project;

    private String host;
    private String url;

    private int errorCode;
    private String type;
    private String message;
    private String stackTrace;
    private String user;
    private int status;
    private String logSnippet;
    private String labels;
    /**
     * Fixed at ten slots to match getMaxCategories; any index outside 0 to 9 throws
     * ArrayIndexOutOfBoundsException in the category methods.
     */
    private String[] categoryValues = new String[10];
    private String[] categorySignatures = new String[10];

    /**
     * Transient, so after deserialization it is null and is rebuilt from timestamp on the next
     * getTime.
     */
    private transient Date date;

    /**
     * Kept as the same array references passed to the setters, with no copy made.
     */
    private byte[] appLogBytes;
    private byte[] contextBytes;

    @Override
    protected void setAppLogBytes(byte[] logBytes) {
        this.appLogBytes = logBytes;
    }

    @Override
    protected byte[] getAppLogBytes() {
        return appLogBytes;
    }

    @Override
    protected void setContextBytes(byte[] ctxBytes) {
        this.contextBytes = ctxBytes;
    }

    @Override
    protected byte[] getContextBytes() {
        return contextBytes;
    }

    public String getId() {
        return id;
    }

    public synchronized Date getTime() {
        // Built on first call and reused afterwards; the method is synchronized so concurrent
        // callers share one Date instance.
        if (date == null) {
            date = new Date(timestamp);
        }
        return date;
    }

    public String getHost() {
        return host;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public String getUser() {
        return user;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTime(long time) {
        this.timestamp = time;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getLabels() {
        return labels;
    }

    public void setLabels(String labels) {
        this.labels = labels;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getLogSnippet() {
        return logSnippet;
    }

    public void setLogSnippet(String logSnippet) {
        this.logSnippet = logSnippet;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    /**
     * Must stay equal to the length of both category arrays.
     */
    public int getMaxCategories() {
        return 10;
    }

    /**
     * Value and signature are written together, so both arrays always describe the same slot at
     * the same index.
     */
    public void setCategory(int index, String categoryValue, String signature) {
        categoryValues[index] = categoryValue;
        categorySignatures[index] = signature;
    }

    public String getCategoryValue(int index) {
        return categoryValues[index];
    }

    public String getCategorySignature(int index) {
        return categorySignatures[index];
    }
}
