/*
 * Lets an authorized client monitor an action and later fetch that action's collected log. execute
 * marks the action as monitored, hands the client its log id as the bucket response parameter, and
 * always lets the action proceed. handleClientRequest takes a bucket id from the getlog request
 * parameter and finds that action log on the shared context. It writes the log's sink as JSON and
 * adds a short summary of the most severe event when that event is a warning or worse.
 */
package com.norvovan.connector.ext;

import com.norvovan.connector.ActionContext;
import com.norvovan.connector.ActionInput;
import com.norvovan.connector.ActionListener;
import com.norvovan.connector.ActionLog;
import com.norvovan.connector.ActionOutput;
import com.norvovan.connector.ClientRequestListener;
import com.norvovan.connector.NorvoVanClientContext;
import com.norvovan.connector.NorvoVanContext;
import com.norvovan.connector.LogSink;
import com.norvovan.connector.LoggingEvent;

import java.io.PrintWriter;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Allows a client to register itself for monitoring an action.
 * Handles the client's request for the logs accumulated for the monitored action.
 *
 * <h3>Init Params</h3>
 *
 * <ul>
 *     <li>authorizer:
 *     <dd>Implementation class to use for authorization checks</dd>
 * </ul>
 */
public class AllowMonitoring
    extends AuthSupportingExtension
    implements ActionListener, ClientRequestListener {


    /**
     * Longest smsg value sent; a longer message keeps its first 77 characters plus three dots.
     */
    protected static final int SEVERE_MESSAGE_MAX_LENGTH = 80;

    private static Logger log = Logger.getLogger(AllowMonitoring.class.getName());


    @Override
    public void init(NorvoVanContext globalContext, Map<String, Object> params) {
        super.init(globalContext, params);
    }


    /**
     * Marks the action as monitored when the client is authorized, and lets the action proceed.
     */
    @Override
    public void execute(NorvoVanClientContext clientContext, ActionContext executionContext)
        throws Exception {

        // A null client or a refused authorization only skips monitoring; with no authorizer
        // configured, isAuthorized returns true.
        if (clientContext != null && isAuthorized(clientContext, executionContext)) {
            clientContext.setResponseParameter("bucket", executionContext.getId());
            executionContext.setMonitoredByClient(true);
            if (log.isLoggable(Level.FINER)) {
                log.finer("Client is monitoring request " + executionContext.getId());
            }
        }
        // Runs in every case, monitored or not; without this call the action would not proceed.
        executionContext.executeAction();
    }


    /**
     * Handles a request from the client to transmit the log which may have been collected for a particular
     * bucket.
     */
    @Override
    public boolean handleClientRequest(NorvoVanClientContext clientContext, ActionInput input, ActionOutput output)
        throws Exception {

        String requestedBucket = (String) clientContext.getRequestParameter(NorvoVanClientContext.LD_REQ_GET_LOG);
        // Requests without the getlog parameter are reported as not handled by returning false.
        if (requestedBucket == null) {
            return false;
        }
        if (log.isLoggable(Level.FINER)) {
            log.finer("Requested log bucket " + requestedBucket);
        }

        ActionLog actionLog = getNorvoVanContext().getActionLog(requestedBucket);
        LogSink sink = null;
        // An unknown bucket counts as handled but gets no response body.
        if (actionLog == null) {
            log.info("Not found action bucket " + requestedBucket);
            return true;
        } else {
            sink = actionLog.getLogSink();
        }

        // Encoding and content type are set before getWriter is called.
        output.setCharacterEncoding("UTF8");
        output.setContentType("application/json; charset=utf-8");

        // Stays empty when the log has no sink, so the client then receives an empty body.
        String jsonRep = "";
        if (sink != null) {
            jsonRep = sink.toJSON();
            LoggingEvent mostSevereEvent = sink.getMostSevereEvent();
            // WARN's ordinal is 3 in the TRACE to FATAL order, so events that getLevelAsInt rates
            // 3 or higher are summarized.
            if (mostSevereEvent != null
                && mostSevereEvent.getLevelAsInt() >= LoggingEvent.LogLevel.WARN.ordinal()
                ) {
                String message = mostSevereEvent.getMessage();
                // Example: a 100-character message becomes its first 77 characters plus three
                // dots, 80 characters in total.
                if (message.length() > SEVERE_MESSAGE_MAX_LENGTH) {
                    message = message.substring(0, SEVERE_MESSAGE_MAX_LENGTH - 3) + "...";
                }
                clientContext.setResponseParameter("slvl", mostSevereEvent.getLevel());
                clientContext.setResponseParameter("smsg", message);
            }
        } else {
            log.warning("Not found log sink in action bucket " + requestedBucket);
        }
        if (log.isLoggable(Level.FINER)) {
            log.finer("JSON response size is: " + jsonRep.length());
        }

        // The writer is flushed and closed after the single print, which ends the response.
        PrintWriter writer = output.getWriter();
        writer.print(jsonRep);
        writer.flush();
        writer.close();

        return true;
    }


}
