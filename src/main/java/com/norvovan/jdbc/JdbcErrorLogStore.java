/*
 * Stores error logs as rows of one SQL table over a single JDBC connection, and reads them back as
 * pages ordered newest first: all of them, those matching a sample's category signatures, or those
 * within a time range. connection() opens the connection lazily and creates the table. save binds
 * an error's fields to an INSERT. The finders build a WHERE clause and an argument list that
 * find() runs twice, first for the total count and then for the page. Every SQLException goes
 * through failed(), which records it for getLastStoreError and drops the connection so the next
 * call reconnects. Public methods touching the connection or the last error are synchronized, so
 * callers share the one connection one call at a time.
 */
package com.norvovan.jdbc;

import com.norvovan.connector.AttributeProvider;
import com.norvovan.connector.ErrorLog;
import com.norvovan.connector.ErrorLogStore;
import com.norvovan.connector.ResultsPage;
import com.norvovan.connector.impl.DefaultErrorLog;
import com.norvovan.connector.impl.WebAppErrorClassifier;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import norvovan.repackaged.JsonCodec;
import norvovan.repackaged.TextUtil;

/**
 * Keeps the errors in the database table norvovan_errors over plain JDBC, creating it when missing.
 * Init parameters (falling back to the filter's): jdbcUrl, jdbcUser, jdbcPassword.
 * A failing statement is kept as the last store error instead of being thrown.
 */
public class JdbcErrorLogStore implements ErrorLogStore {
    private static final Logger log = Logger.getLogger(JdbcErrorLogStore.class.getName());

    private static final String TABLE = "norvovan_errors";
    /**
     * Static fields initialize in text order, so this must stay above COLUMNS; placed after it,
     * categoryColumns would still see 0 and the column list would lose every category column.
     */
    private static final int CATEGORIES = new WebAppErrorClassifier().getCategoryCount();
    /**
     * Width of each category column's VARCHAR; save truncates values and signatures to it so they
     * fit.
     */
    private static final int CATEGORY_LENGTH = 1000;
    /**
     * Thirteen fixed columns, then a value and a signature column per category; save binds its
     * parameters by position in exactly this order, so both must change together.
     */
    private static final String COLUMNS = "id, err_time, project, host, url, error_code, err_type, message, "
        + "stack_trace, err_user, log_snippet, context_json, app_log_json" + categoryColumns("");

    private String jdbcUrl;
    private String jdbcUser;
    private String jdbcPassword;
    /**
     * Null until first use, and again after any failure or destroy; connection() reopens it.
     */
    private Connection connection;
    /**
     * Message of the most recent failed statement; only failed() sets it, so a later success does
     * not clear it.
     */
    private LastStoreError lastStoreError;

    /**
     * Appends a value and a signature column for each category index, each followed by the given
     * suffix. With "" it yields the names for COLUMNS, e.g. ", cat0_value, cat0_sig" for index 0.
     * With " VARCHAR(1000)" it yields the definitions for CREATE TABLE.
     */
    private static String categoryColumns(String type) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < CATEGORIES; i++) {
            buf.append(", cat").append(i).append("_value").append(type);
            buf.append(", cat").append(i).append("_sig").append(type);
        }
        return buf.toString();
    }

    /**
     * Opens the connection at once, so the table gets created and a bad URL or credential shows up
     * as the last store error; a failure here is not thrown, and later calls try again.
     */
    public synchronized void init(AttributeProvider config) {
        jdbcUrl = (String) config.getAttribute("jdbcUrl");
        jdbcUser = (String) config.getAttribute("jdbcUser");
        jdbcPassword = (String) config.getAttribute("jdbcPassword");
        try {
            connection();
        } catch (SQLException e) {
            failed(e);
        }
    }

    public synchronized void destroy() {
        close();
    }

    public String getStoreDescription() {
        return "You're using a JDBC store for NorvoVan. It keeps the errors in the database table " + TABLE
            + ", shared by all application instances using the same database, and classifies them: "
            + "you can find similar errors and search errors by date.";
    }

    public int getMaxCategories() {
        return CATEGORIES;
    }

    /**
     * Both features listed here are served by findSimilar and findInDateRange; any other feature
     * reports unavailable.
     */
    public boolean isAvailable(Feature feature) {
        return feature == Feature.FIND_SIMILAR || feature == Feature.FIND_IN_DATE_RANGE;
    }

    public synchronized String save(ErrorLog errorLog) {
        // A random UUID string is 36 characters, the width of the id column.
        String id = UUID.randomUUID().toString();
        // One "?" plus 12 + 2 × CATEGORIES more, one per column of COLUMNS; with 3 categories that
        // is 1 + 12 + 6 = 19 placeholders.
        String sql = "INSERT INTO " + TABLE + " (" + COLUMNS + ") VALUES (?"
            + String.join("", Collections.nCopies(12 + 2 * CATEGORIES, ", ?")) + ")";
        try (PreparedStatement st = connection().prepareStatement(sql)) {
            st.setString(1, id);
            // Time is kept as epoch milliseconds in a BIGINT, so range queries compare plain
            // numbers.
            st.setLong(2, errorLog.getTime().getTime());
            st.setString(3, errorLog.getProject());
            st.setString(4, errorLog.getHost());
            st.setString(5, errorLog.getUrl());
            st.setInt(6, errorLog.getErrorCode());
            st.setString(7, errorLog.getType());
            st.setString(8, errorLog.getMessage());
            st.setString(9, errorLog.getStackTrace());
            st.setString(10, errorLog.getUser());
            st.setString(11, errorLog.getLogSnippet());
            st.setString(12, (String) errorLog.getContextData(ErrorLog.ContextDataType.JSON));
            st.setString(13, (String) errorLog.getAppLog(ErrorLog.LogDataType.JSON));
            // Category i binds to parameters 14 + 2i and 15 + 2i, matching the order from
            // categoryColumns: category 0 goes to 14 and 15, category 1 to 16 and 17.
            for (int i = 0; i < CATEGORIES; i++) {
                st.setString(14 + 2 * i, TextUtil.truncate(errorLog.getCategoryValue(i), CATEGORY_LENGTH));
                st.setString(15 + 2 * i, TextUtil.truncate(errorLog.getCategorySignature(i), CATEGORY_LENGTH));
            }
            st.executeUpdate();
        } catch (SQLException e) {
            // On failure the error is recorded, the connection is dropped and null is returned
            // instead of an id.
            failed(e);
            return null;
        }
        // The id is written back only to a DefaultErrorLog; any other ErrorLog type gets no id set
        // here.
        if (errorLog instanceof DefaultErrorLog) {
            ((DefaultErrorLog) errorLog).setId(id);
        }
        return id;
    }

    public synchronized ResultsPage<ErrorLog> getErrorLogs(int offset, int count) {
        return find(new StringBuilder(), new ArrayList<Object>(), offset, count);
    }

    public synchronized ResultsPage<ErrorLog> findSimilar(ErrorLog sample, int offset, int count) {
        StringBuilder where = new StringBuilder();
        List<Object> args = new ArrayList<Object>();
        for (int i = 0; i < CATEGORIES; i++) {
            // Only categories with a signature constrain the match; if the sample has none, no
            // WHERE is built and every error is returned, as in getErrorLogs.
            if (sample.getCategorySignature(i) != null) {
                where(where, "cat" + i + "_sig = ?");
                args.add(sample.getCategorySignature(i));
            }
        }
        return find(where, args, offset, count);
    }

    public synchronized ResultsPage<ErrorLog> findInDateRange(Date fromTime, Date toTime, int offset, int count) {
        StringBuilder where = new StringBuilder();
        List<Object> args = new ArrayList<Object>();
        if (fromTime != null) {
            where(where, "err_time >= ?");
            // Bound as epoch milliseconds, the unit err_time is stored in.
            args.add(fromTime.getTime());
        }
        if (toTime != null) {
            // the "to" day belongs to the range: keep what is before the next day's start
            Calendar nextDay = Calendar.getInstance();
            nextDay.setTime(toTime);
            nextDay.add(Calendar.DATE, 1);
            where(where, "err_time < ?");
            args.add(nextDay.getTimeInMillis());
        }
        return find(where, args, offset, count);
    }

    public synchronized ErrorLog getErrorLogById(String errorId) {
        // Returns null both when no row has the id and when the query fails.
        try (PreparedStatement st = connection().prepareStatement("SELECT " + COLUMNS + " FROM " + TABLE + " WHERE id = ?")) {
            st.setString(1, errorId);
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() ? read(rs) : null;
            }
        } catch (SQLException e) {
            failed(e);
            return null;
        }
    }

    public synchronized LastStoreError getLastStoreError() {
        return lastStoreError;
    }

    /**
     * The first condition gets " WHERE " and each later one " AND ", so callers may add any number
     * of conditions, including none.
     */
    private static void where(StringBuilder where, String condition) {
        where.append(where.length() == 0 ? " WHERE " : " AND ").append(condition);
    }

    /** @param offset zero-based index of the first error; the page's first index is one-based */
    private ResultsPage<ErrorLog> find(StringBuilder where, List<Object> args, int offset, int count) {
        List<ErrorLog> logs = new ArrayList<ErrorLog>();
        long total;
        try (PreparedStatement countSt = prepare("SELECT COUNT(*) FROM " + TABLE + where, args)) {
            try (ResultSet rs = countSt.executeQuery()) {
                // COUNT(*) without GROUP BY yields exactly one row, so the result of next() is not
                // checked.
                rs.next();
                total = rs.getLong(1);
            }
            // The page arguments are added only after the count query, so they bind to LIMIT and
            // OFFSET in the second statement alone; this also changes the caller's list.
            args.add(count);
            args.add(offset);
            try (PreparedStatement st = prepare("SELECT " + COLUMNS + " FROM " + TABLE + where
                    + " ORDER BY err_time DESC LIMIT ? OFFSET ?", args);
                    ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    logs.add(read(rs));
                }
            }
        } catch (SQLException e) {
            failed(e);
            // A failure reports a total of zero; entries already read stay in the list.
            total = 0;
        }
        // offset + 1 turns the zero-based offset into the page's one-based first index, e.g.
        // offset 20 with count 10 shows entries from 21 on.
        return new ResultsPage<ErrorLog>(logs, offset + 1, total, count);
    }

    /**
     * Binds args to the placeholders in list order with setObject, so Strings, Longs and Integers
     * keep their JDBC types; the caller must close the statement.
     */
    private PreparedStatement prepare(String sql, List<Object> args) throws SQLException {
        PreparedStatement st = connection().prepareStatement(sql);
        for (int i = 0; i < args.size(); i++) {
            st.setObject(i + 1, args.get(i));
        }
        return st;
    }

    @SuppressWarnings("unchecked")
    private ErrorLog read(ResultSet rs) throws SQLException {
        // Columns are read by name, so this does not depend on the order in COLUMNS; context JSON
        // is parsed back into a map, while the app log stays as JSON text.
        DefaultErrorLog errorLog = new DefaultErrorLog();
        errorLog.setId(rs.getString("id"));
        errorLog.setTime(rs.getLong("err_time"));
        errorLog.setProject(rs.getString("project"));
        errorLog.setHost(rs.getString("host"));
        errorLog.setUrl(rs.getString("url"));
        errorLog.setErrorCode(rs.getInt("error_code"));
        errorLog.setType(rs.getString("err_type"));
        errorLog.setMessage(rs.getString("message"));
        errorLog.setStackTrace(rs.getString("stack_trace"));
        errorLog.setUser(rs.getString("err_user"));
        errorLog.setLogSnippet(rs.getString("log_snippet"));
        String context = rs.getString("context_json");
        if (context != null) {
            errorLog.setContextData((Map<String, Object>) JsonCodec.parse(context));
        }
        String appLog = rs.getString("app_log_json");
        if (appLog != null) {
            errorLog.setAppLog(appLog);
        }
        for (int i = 0; i < CATEGORIES; i++) {
            errorLog.setCategory(i, rs.getString("cat" + i + "_value"), rs.getString("cat" + i + "_sig"));
        }
        return errorLog;
    }

    /** the connection kept open, opened again after a failure, creating the table when missing */
    private Connection connection() throws SQLException {
        // A null connection means never opened, or closed by failed() or destroy(); reopening
        // reruns CREATE TABLE IF NOT EXISTS, so a dropped table is created again.
        if (connection == null) {
            connection = DriverManager.getConnection(jdbcUrl, jdbcUser, jdbcPassword);
            // MariaDB's and MySQL's TEXT holds only 64 KB
            String text = connection.getMetaData().getDatabaseProductName().matches("(?i)mariadb|mysql") ? "LONGTEXT" : "TEXT";
            try (Statement st = connection.createStatement()) {
                // %1$s is the table, %2$s the text type for each free-text column, %3$s the
                // category column definitions.
                st.executeUpdate(String.format("CREATE TABLE IF NOT EXISTS %1$s (id VARCHAR(36) PRIMARY KEY, err_time BIGINT NOT NULL, "
                    + "project %2$s, host %2$s, url %2$s, error_code INT, err_type %2$s, message %2$s, stack_trace %2$s, "
                    + "err_user %2$s, log_snippet %2$s, context_json %2$s, app_log_json %2$s%3$s)",
                    TABLE, text, categoryColumns(" VARCHAR(" + CATEGORY_LENGTH + ")")));
            }
        }
        return connection;
    }

    private void failed(SQLException e) {
        log.log(Level.WARNING, "NorvoVan JDBC store failed: " + e.getMessage(), e);
        lastStoreError = new LastStoreError(e.getMessage());
        // Closing makes the next call open a fresh connection instead of reusing one that may be
        // broken.
        close();
    }

    private void close() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                // A failed close is logged only at FINE, and the field is cleared either way.
                log.log(Level.FINE, "Closing the NorvoVan JDBC store's connection", e);
            }
            connection = null;
        }
    }
}
