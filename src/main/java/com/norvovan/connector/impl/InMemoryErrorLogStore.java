/*
 * Keeps error logs in a LinkedList with the newest first, capped at 100 entries, and stores
 * nothing anywhere else. getErrorLogs returns a clamped copy of one page. findSimilar and
 * findInDateRange ignore their criteria and return that same page, and isAvailable reports no
 * features.
 */
package com.norvovan.connector.impl;

import com.norvovan.connector.AttributeProvider;
import com.norvovan.connector.ErrorLog;
import com.norvovan.connector.ErrorLogStore;
import com.norvovan.connector.ResultsPage;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.UUID;

public class InMemoryErrorLogStore implements ErrorLogStore {
    private LinkedList<ErrorLog> errorLogs = new LinkedList();
    private int maxSize = 100;

    public void init(AttributeProvider attributeProvider) {
    }

    public void destroy() {
        errorLogs.clear();
    }

    public String getStoreDescription() {
        return new StringBuilder()
          .append("You're using an in-memory store for NorvoVan. This store keeps up to ")
          .append(maxSize).append(" latest errors and ")
          .append("all data will be lost when the server is restarted. ")
          .append("In a clustered environment you will see error reports only for the application instance serving your current request. ")
          .append("This store has no classification or searching capabilities.")
          .toString();
    }

    public int getMaxCategories() {
        return 0;
    }

    public synchronized String save(ErrorLog errorLog) {
        String id = null;
        // An id is assigned only to a DefaultErrorLog that has none; in every other case the
        // method returns null, even when the log already has an id.
        if (errorLog.getId() == null && (errorLog instanceof DefaultErrorLog)) {
            DefaultErrorLog err = (DefaultErrorLog) errorLog;
            id = UUID.randomUUID().toString();
            err.setId(id);
        }
        // New logs go to the head; when a save brings the count to 101, the oldest entry at the
        // tail is dropped.
        this.errorLogs.addFirst(errorLog);
        if (errorLogs.size() > maxSize) {
            errorLogs.removeLast();
        }
        return id;
    }

    public synchronized ResultsPage<ErrorLog> getErrorLogs(int offset, int count) {
        // The offset is clamped so subList never fails. With 30 logs, offset 20 and count 25 give
        // entries 20 to 29; offset 50 clamps to 30 and gives an empty page.
        int from = Math.min(offset, errorLogs.size());
        // The page is copied into a new ArrayList so callers don't hold a view of the live list
        // that later saves would change.
        return new ResultsPage(new ArrayList(errorLogs.subList(from, Math.min(from + count, errorLogs.size()))), from + 1, errorLogs.size(), count);
    }

    public boolean isAvailable(ErrorLogStore.Feature feature) {
        // Only the default branch exists, so every feature reports false.
        switch(feature) {
            default:
                return false;
        }
    }

    public ResultsPage<ErrorLog> findSimilar(ErrorLog sample, int offset, int count) {
        return getErrorLogs(offset, count);
    }

    public ResultsPage<ErrorLog> findInDateRange(Date fromTime, Date toTime, int offset, int count) {
        return getErrorLogs(offset, count);
    }

    public synchronized ErrorLog getErrorLogById(String errorId) {
        // Linear scan from newest to oldest, comparing each stored log's id with equals.
        for (ErrorLog e : errorLogs) {
            if (e.getId().equals(errorId)) {
                return e;
            }
        }
        return null;
    }

    public LastStoreError getLastStoreError() {
        return null;
    }
}
