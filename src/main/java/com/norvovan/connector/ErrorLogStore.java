/*
 * Persistent store for error logs. It saves a log and returns its id, and pages through the stored
 * logs. It can also search by similarity or date range when isAvailable reports that feature. It
 * reports its own description and its last failure.
 */
package com.norvovan.connector;

import java.util.Date;

public interface ErrorLogStore {


    enum Feature {
        FIND_SIMILAR,
        FIND_IN_DATE_RANGE,
    }


    /**
     * Records a failure message together with the time this object was created.
     */
    class LastStoreError {
        protected String message;
        protected Date time = new Date();

        public LastStoreError(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        public Date getTime() {
            return time;
        }
    }


    void init(AttributeProvider config);

    void destroy();


    String save(ErrorLog log);


    ResultsPage<ErrorLog> getErrorLogs(int startIdx, int maxCount);


    /**
     * Call this before findSimilar or findInDateRange to learn whether the store supports them.
     */
    boolean isAvailable(Feature feature);


    /**
     * @see Feature#FIND_SIMILAR
     */
    ResultsPage<ErrorLog> findSimilar(ErrorLog  tmpl, int startIdx, int maxCount);


    /**
     * @see Feature#FIND_IN_DATE_RANGE
     */
    ResultsPage<ErrorLog> findInDateRange(Date dateFrom, Date dateTo, int startIdx, int maxCount);


    ErrorLog getErrorLogById(String id);


    /**
     * @see ErrorLog#setCategory
     */
    int getMaxCategories();


    String getStoreDescription();


    LastStoreError getLastStoreError();

}
