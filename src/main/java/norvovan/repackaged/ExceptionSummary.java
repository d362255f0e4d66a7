/*
 * Builds a summary of an exception for a report: a message, a short log snippet, the request URL
 * and a map of "FirstLogged..." keys. recordThrowable converts a Throwable into the same JSON
 * shape that processLog reads, {"events":[{"m":..., "e":[lines]}]}, so both paths share one
 * parser. Values go through putValueOnce, so the first value stored for a key wins and later calls
 * only fill missing keys. The order of recordThrowable, recordRequest and processLog calls
 * therefore decides what is reported. At the end of processLog each cause key falls back to its
 * exception counterpart.
 */
package norvovan.repackaged;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ExceptionSummary {
    private static final Logger logger = Logger.getLogger(ExceptionSummary.class.getName());
    /**
     * Caps snippet lines within one processLog call. Each kept line is also cut to 140 characters.
     */
    int maxSnippetLines = 10;
    String requestUrl;
    String exceptionMessage;
    String logSnippet;
    Map<String, String> reportData = new HashMap<String, String>();
    /**
     * Both lists live across calls. A name first seen as an exception is therefore never later
     * recorded as a cause, and the reverse also holds.
     */
    List<String> loggedClasses = new LinkedList<String>();
    List<String> loggedFqcns = new LinkedList<String>();

    /**
     * Only the first throwable sets the message. A throwable of class java.io.IOException with
     * message "disk full" gives "java.io.IOException: disk full". An empty or null message leaves
     * just the class name.
     */
    public void recordThrowable(Throwable t) {
        if (t == null)
            return;
        if (exceptionMessage == null) {
            String msg = TextUtil.sanitize(t.getMessage());
            exceptionMessage = t.getClass().getName();
            if (msg != null && msg.length() > 0)
                exceptionMessage += ": " + msg;
        }

        // Builds one event whose "m" is the sanitized first line of the string form and whose "e"
        // holds every line.
        String[] stringRep = ThrowableUtil.toStringArray(t);
        JSONObject log = new JSONObject();
        JSONArray events = new JSONArray();
        JSONObject logEntry = new JSONObject();
        String msg = TextUtil.sanitize(stringRep[0]);
        logEntry.put("m", msg);
        JSONArray st = new JSONArray();
        for (String line : stringRep) {
            st.add(line);
        }
        logEntry.put("e", st);
        events.add(logEntry);
        log.put("events", events);
        processLog(log);
    }

    /**
     * The URL is looked up under "Request" and then "Request Meta", and under "Request URL" and
     * then "URL". The first hit is used.
     */
    public void recordRequest(Map<String, Object> ctx) {
        if (ctx == null)
            return;
        @SuppressWarnings("unchecked")
        Map<String, String> requestMeta = (Map<String, String>) ctx.get("Request");
        if (requestMeta == null)
            requestMeta = (Map<String, String>) ctx.get("Request Meta");
        String url = null;
        if (requestMeta != null) {
            String u = requestMeta.get("Request URL");
            if (u == null)
                u = requestMeta.get("URL");
            if (u != null)
                url = u;
        }

        if (url != null) {
            this.requestUrl = url;
            // Split parts are used only by position: 0 for site, 1 for path and 4 for controller.
            // Missing positions are skipped.
            String[] parts = UrlUtil.splitUrl(url);
            if (parts.length > 0)
                putValueOnce("RefSite", parts[0]);
            if (parts.length > 1)
                putValueOnce("RefPath", parts[1]);
            if (parts.length > 4)
                putValueOnce("RefController", parts[4]);
        }
    }

    /**
     * For every event with a non-empty "e" array, each line is classed as a stack frame if it
     * starts with whitespace or "at ". Any other line is a header that begins a new trace. The
     * snippet gets each header plus the first frame after it.
     */
    public void processLog(JSONObject log) {
        if (log == null)
            return;
        StringBuilder logSnippetBuilder = new StringBuilder();
        int logSnippetLines = 0;
        // Index of the line just after the latest header. Only that frame is added to the snippet
        // and passed to parseSourceLine.
        int nextRelevantLine = -1;
        String firstException = null;
        // Starts from the stored message, so a message set earlier, for example by
        // recordThrowable, takes precedence over anything in the log.
        String firstExceptionMessage = this.exceptionMessage;

        JSONArray events = (JSONArray) log.get("events");
        Iterator<?> iterator = events.iterator();
        while (iterator.hasNext()) {
            JSONObject logEntry = (JSONObject) iterator.next();
            JSONArray st = (JSONArray) logEntry.get("e");
            StringBuilder fullTrace = new StringBuilder();
            StringBuilder lastTrace = new StringBuilder();
            boolean isInCause = false;

            if (st != null && st.size() > 0) {
                if (firstExceptionMessage == null && logEntry.get("m") != null) {
                    firstExceptionMessage = (String) logEntry.get("m");
                }
                lines: for (int i = 0; i < st.size(); i++) {
                    String line = (String) st.get(i);
                    if (line == null || line.length() == 0) {
                        continue;
                    }
                    if (fullTrace.length() > 0) {
                        fullTrace.append('\n');
                    }
                    fullTrace.append(line);
                    if (Character.isWhitespace(line.charAt(0)) || line.startsWith("at ")) {
                        // stack frame line
                        if (i == nextRelevantLine) {
                            if (logSnippetLines < maxSnippetLines) {
                                String snippetLine = TextUtil.truncate(line, 140);
                                logSnippetBuilder.append(snippetLine).append('\n');
                                ++logSnippetLines;
                            }
                            parseSourceLine(line, isInCause);
                        }
                        lastTrace.append(line).append('\n');
                        continue;
                    }

                    // beginning of a stack trace
                    flushTrace(lastTrace, isInCause);

                    // The previous trace was just flushed under its own exception or cause key, so
                    // lastTrace now starts with this header.
                    lastTrace.append(line).append('\n');
                    if (logSnippetLines < maxSnippetLines) {
                        String snippetLine = TextUtil.truncate(line, 140);
                        logSnippetBuilder.append(snippetLine).append('\n');
                        ++logSnippetLines;
                    }
                    nextRelevantLine = i + 1;
                    if (firstException == null) {
                        firstException = line;
                    }
                    String fqcn = line;
                    String msg = null;
                    // The header is split at the first colon. "java.io.IOException: disk full"
                    // gives fqcn "java.io.IOException" and msg "disk full".
                    int msgInd = line.indexOf(':');
                    if (msgInd != -1) {
                        fqcn = line.substring(0, msgInd).trim();
                        msg = line.substring(msgInd + 1).trim();
                    }
                    // For "Caused by: java.lang.NullPointerException: x" the first split yields
                    // "Caused by", so the rest is split again into
                    // "java.lang.NullPointerException" and "x". isInCause stays set for the frames
                    // that follow, until the next header.
                    isInCause = "Caused by".equalsIgnoreCase(fqcn);
                    if (isInCause) {
                        msgInd = msg.indexOf(':');
                        if (msgInd != -1) {
                            fqcn = msg.substring(0, msgInd).trim();
                            msg = msg.substring(msgInd + 1).trim();
                        } else {
                            fqcn = msg;
                        }
                    }
                    // A class part with whitespace, such as "Request failed" from "Request failed:
                    // timeout", is not treated as an exception. The line stays in the snippet and
                    // in the traces, but no class keys are recorded for it.
                    for (int j = 0; j < fqcn.length(); j++) {
                        if (Character.isWhitespace(fqcn.charAt(j))) {
                            logger.fine("Ignore exception in line containing whitespace: " + line);
                            continue lines;
                        }
                    }
                    String clazz = fqcn;
                    // The simple class name is the last dotted segment: "java.io.IOException"
                    // gives "IOException".
                    String[] packages = fqcn.split("\\.");
                    if (packages.length > 0) {
                        clazz = packages[packages.length - 1];
                    }
                    if (!loggedFqcns.contains(fqcn)) {
                        loggedFqcns.add(fqcn);
                        if (isInCause) {
                            putValueOnce("FirstLoggedCauseFQCN", fqcn);
                        } else {
                            putValueOnce("FirstLoggedExceptionFQCN", fqcn);
                        }
                    }
                    if (!loggedClasses.contains(clazz)) {
                        loggedClasses.add(clazz);
                        if (isInCause) {
                            putValueOnce("FirstLoggedCauseClass", clazz);
                        } else {
                            putValueOnce("FirstLoggedExceptionClass", clazz);
                        }
                    }
                }
            }

            // Flushes the last trace of the event. copyExceptionTrace then lets the cause trace
            // default to the exception trace.
            flushTrace(lastTrace, isInCause);
            copyExceptionTrace();

            // Every non-empty line of the event, newline-joined. It is stored only if no exception
            // trace was stored before.
            putValueOnce("FirstLoggedExceptionStackTrace", fullTrace.toString());
        }
        // Cause keys still missing fall back to the matching exception keys, so a log without
        // "Caused by" reports its exception as the cause.
        putValueOnce("FirstLoggedCauseSourceFull", reportData.get("FirstLoggedExceptionSourceFull"));
        putValueOnce("FirstLoggedCauseSource", reportData.get("FirstLoggedExceptionSource"));
        putValueOnce("FirstLoggedCauseFQCN", reportData.get("FirstLoggedExceptionFQCN"));
        putValueOnce("FirstLoggedCauseClass", reportData.get("FirstLoggedExceptionClass"));

        // Precedence: a message already held, then the first event's "m", then the first header
        // line. The last two are cut to 200 characters.
        if (this.exceptionMessage == null) {
            if (firstExceptionMessage != null) {
                this.exceptionMessage = TextUtil.truncate(firstExceptionMessage, 200);
            } else if (firstException != null) {
                this.exceptionMessage = TextUtil.truncate(firstException, 200);
            }
        }

        // An empty snippet leaves any earlier snippet in place.
        if (logSnippetBuilder.length() > 0) {
            logSnippet = logSnippetBuilder.toString();
        }
    }

    /**
     * Stores the trimmed trace under the cause or exception key and always clears a non-empty
     * builder. Returns the text, or null when the builder was empty.
     */
    private String flushTrace(StringBuilder lastTrace, boolean cause) {
        if (lastTrace.length() > 0) {
            String key = cause ? "FirstLoggedCauseStackTrace" : "FirstLoggedExceptionStackTrace";
            String st = lastTrace.toString().trim();
            if (st.length() > 0)
                putValueOnce(key, st);
            lastTrace.setLength(0);
            return st;
        }
        return null;
    }

    private void copyExceptionTrace() {
        putValueOnce("FirstLoggedCauseStackTrace", reportData.get("FirstLoggedExceptionStackTrace"));
    }

    /**
     * "\tat org.example.web.Ctl.handle(Ctl.java:42)" is cut at '(' and loses its "at " prefix,
     * giving full path "org.example.web.Ctl.handle". The second-to-last dot then gives
     * "Ctl.handle". A path with fewer than two dots stores nothing.
     */
    protected void parseSourceLine(String line, boolean isInCause) {
        int pIndex = line.indexOf('(');
        if (pIndex != -1) {
            line = line.substring(0, pIndex);
        }
        line = line.trim();
        if (line.startsWith("at ")) {
            line = line.substring(3);

            String fullSourcePath = line;
            int methodStartInd = fullSourcePath.lastIndexOf('.');
            if (methodStartInd == -1)
                return;
            int classStartInd = fullSourcePath.lastIndexOf('.', methodStartInd - 1);
            if (classStartInd == -1)
                return;
            String sourcePath = fullSourcePath.substring(classStartInd + 1);
            if (isInCause) {
                putValueOnce("FirstLoggedCauseSourceFull", fullSourcePath);
                putValueOnce("FirstLoggedCauseSource", sourcePath);
            } else {
                putValueOnce("FirstLoggedExceptionSourceFull", fullSourcePath);
                putValueOnce("FirstLoggedExceptionSource", sourcePath);
            }
        }
    }

    /**
     * Null or empty values are ignored, and an existing key is never overwritten.
     */
    private void putValueOnce(String key, String value) {
        if (value == null || value.length() == 0)
            return;
        if (!reportData.containsKey(key)) {
            reportData.put(key, value);
        }
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public String getLogSnippet() {
        return logSnippet;
    }

    /**
     * Returns the live internal map, not a copy.
     */
    public Map<String, String> getReportData() {
        return reportData;
    }

    public String getRequestUrl() {
        return requestUrl;
    }
}
