/*
 * Collects application logs and errors around each action. init turns option flags into up to two
 * logging framework drivers, publishes the always flag and a WebAppErrorClassifier on the shared
 * context, and resolves the host name and user path. execute starts each driver before the action
 * runs and stops each one in a finally block, so collection ends even when the action throws.
 * handleError turns a failure into a DefaultErrorLog and saves it in the ErrorLogStore found on
 * the shared context. It then attaches the log to the action, with a console link when possible.
 * destroy releases the drivers.
 */
package com.norvovan.connector.ext;

import com.norvovan.connector.ActionContext;
import com.norvovan.connector.ActionListener;
import com.norvovan.connector.DestroyListener;
import com.norvovan.connector.ErrorListener;
import com.norvovan.connector.ErrorLog;
import com.norvovan.connector.ErrorLogClassifier;
import com.norvovan.connector.ErrorLogStore;
import com.norvovan.connector.NorvoVanClientContext;
import com.norvovan.connector.NorvoVanContext;
import com.norvovan.connector.LogSink;
import com.norvovan.connector.LoggingFrameworkDriver;
import com.norvovan.connector.impl.DefaultErrorLog;
import com.norvovan.connector.impl.WebAppErrorClassifier;

import java.net.InetAddress;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import norvovan.repackaged.ContextPaths;
import norvovan.repackaged.JulDriver;
import norvovan.repackaged.Log4jFrameworkDriver;
import norvovan.repackaged.TextUtil;

/**
 * Collects application logs and errors.
 * 
 * <h3>Init Params</h3>
 *
 * <ul>
 *     <li>logs:
 *     <dd>Enables collection of both Log4j and java.util.logging logs</dd>
 *     <li>logs-log4j:
 *     <dd>Enables collection of Log4j logs</dd>
 *     <li>logs-jul:
 *     <dd>Enables collection of java.util.logging logs</dd>
 *     <li>errors:
 *     <dd>Store an error log when an error occurs</dd>
 *     <li>userIdCtxPath:
 *     <dd>Specifies location in the context data to get the user</dd>
 * </ul>
 *
 */
public class Collect
    extends AbstractExtension
    implements ActionListener, DestroyListener, ErrorListener
{

    private static Logger log = Logger.getLogger(Collect.class.getName());

    /**
     * When false, actions with no monitoring client run without log collection; nothing in this
     * class changes it from true.
     */
    private boolean collectUnmonitored = true;

    private boolean log4jEnabled = false;
    private boolean julEnabled = false;
    /**
     * Slot 0 holds the Log4j driver and slot 1 the java.util.logging driver. A slot is null when
     * its option is off or its init failed, so every loop checks for null.
     */
    private LoggingFrameworkDriver[] drivers;

    private boolean errorsEnabled;
    protected ErrorLogClassifier errorClassifier;

    /**
     * Default path into the error-report context data where the user is read; the userIdCtxPath
     * parameter replaces it when set.
     */
    protected String userContextPath = "Request/User Principal";

    /**
     * Local host name, or a placeholder text when it cannot be resolved; it is copied into each
     * error log.
     */
    String host;


    @Override
    public void init(NorvoVanContext globalContext, Map<String, Object> params) {
        super.init(globalContext, params);

        // The logs option enables both frameworks and the specific options each add one, so no
        // option turns a framework off.
        if (isOptionEnabled("logs")) {
            julEnabled = true;
            log4jEnabled = true;
        }
        if (isOptionEnabled("logs-log4j")) {
            log4jEnabled = true;
        }
        if (isOptionEnabled("logs-jul")) {
            julEnabled = true;
        }

        drivers = new LoggingFrameworkDriver[2];

        // The drivers are created only after the flags above are final, because each create method
        // reads its own flag.
        drivers[0] = createLog4jDriver();
        drivers[1] = createJulDriver();

        getNorvoVanContext().setAttribute(CONFIG_ALWAYS, Boolean.TRUE);


        // errors reads only this extension's parameters, not global attributes; when it is off,
        // handleError returns at once.
        errorsEnabled = isOptionEnabled("errors");
        errorClassifier = new WebAppErrorClassifier();
        // The classifier is shared under the ErrorLogClassifier class name so other modules can
        // find it by that key.
        globalContext.setAttribute(ErrorLogClassifier.class.getName(), errorClassifier);

        try {
            InetAddress addr = InetAddress.getLocalHost();
            host = addr.getHostName();
        } catch (Exception e) {
            host = "[failed to obtain]";
        }

        // Looked up in the parameters first, then in the global attributes. A blank value keeps
        // the default path, and any other value is trimmed.
        String userPath = (String) getInitParam("userIdCtxPath", true);
        if (!TextUtil.isBlank(userPath)) {
            userContextPath = userPath.trim();
        }
    }


    /**
     * Returns null when Log4j collection is off or the driver fails to initialize; the failure is
     * logged and does not stop init.
     */
    private LoggingFrameworkDriver createLog4jDriver() {
        LoggingFrameworkDriver driver = null;
        if (log4jEnabled) {
            try {
                log.log(Level.INFO, "Initialize Log4J connector");
                driver = new Log4jFrameworkDriver();
                driver.init();
            } catch (Exception e) {
                log.log(Level.SEVERE, "Error initializing Log4j connector", e);
            }
        }
        return driver;
    }


    /**
     * Same pattern as the Log4j driver: null when disabled or when its init throws.
     */
    private LoggingFrameworkDriver createJulDriver() {
        LoggingFrameworkDriver driver = null;
        if (julEnabled) {
            try {
                log.log(Level.INFO, "Initialize java.util.logging connector");
                driver = new JulDriver();
                driver.init();
            } catch (Exception e) {
                log.log(Level.SEVERE, "Error initializing java.util.logging connector", e);
            }
        }
        return driver;
    }


    /**
     * Destroys the initialized logging framework drivers.
     */
    public void destroy() {
        // init must have run first, since drivers is only assigned there; null slots are skipped,
        // so disabled or failed drivers need no cleanup.
        for(int i = 0; i < drivers.length; i++) {
            if (drivers[i] != null) {
                drivers[i].destroy();
            }
        }
    }

    /**
     * Enables log collection by the drivers while the action executes.
     *
     * @param clientContext Might be {@code null} when no client monitors the action.
     */
    public void execute(NorvoVanClientContext clientContext, ActionContext executionContext)
        throws Exception {

        // With no monitoring client and collectUnmonitored false, the action still runs but no
        // driver is started.
        if (clientContext == null && !collectUnmonitored) {
            executionContext.executeAction();
            return;
        }

        if (clientContext != null) {
            // The monitoring client receives the request's context path as the ctx response
            // parameter.
            clientContext.setResponseParameter("ctx", executionContext.getInput().getContextPath());
        }

        try {
            // A driver that throws while starting is only logged, so the action still runs; any
            // drivers after it in the array are not started for this action.
            try {
                for(int i = 0; i < drivers.length; i++) {
                    if (drivers[i] != null) {
                        drivers[i].startCollecting(clientContext);
                    }
                }
            } catch (Exception e) {
                log.log(Level.SEVERE, "Error enabling log collection", e);
            }

            executionContext.executeAction();
        } finally {
            // Runs even if the action throws, and calls stopCollecting on every non-null driver,
            // including one whose start failed or was skipped.
            for(int i = 0; i < drivers.length; i++) {
                if (drivers[i] != null) {
                    drivers[i].stopCollecting(clientContext);
                }
            }
        }

    }


    public void handleError(NorvoVanClientContext clientContext, ActionContext executionContext, Throwable error) {
        // Nothing is recorded unless the errors option was on and an ErrorLogStore is registered
        // on the shared context under its class name.
        if (!errorsEnabled) {
            return;
        }

        ErrorLogStore errorLogStore = (ErrorLogStore) getNorvoVanContext().getAttribute(ErrorLogStore.class.getName());
        if (errorLogStore == null) {
            return;
        }

        DefaultErrorLog el = new DefaultErrorLog();
        // The same map is used for the user lookup, handed to the classifier and then set on the
        // log.
        Map<String, Object> ctxData = executionContext.getContextDataForErrorReport();

        LogSink logSink = executionContext.getLogSink();
        if (logSink != null) {
            // The action's collected log, as JSON, becomes the error's application log when a sink
            // exists.
            el.setAppLog(logSink.toJSON());
        }

        el.setHost(host);
        if (userContextPath != null) {
            // The user is the value found at userContextPath, as text cut to 100 characters;
            // nothing is set when the path yields null.
            Object obj = ContextPaths.getValue(ctxData, userContextPath, true);
            if (obj != null) {
                el.setUser(TextUtil.truncate(obj.toString(), 100));
            }
        }

        // Classification runs before the save so that its categories are part of what the store
        // receives.
        amendErrorLog(el, ctxData, error);

        el.setContextData(ctxData);
        // The store returns an id; a null id still leaves the log attached below but gives no
        // console link.
        String errorId = errorLogStore.save(el);

        // The log is attached under the ErrorLog class name whether or not the save produced an
        // id.
        executionContext.setAttribute(ErrorLog.class.getName(), el);

        Console consoleModule = getNorvoVanContext().findModule(Console.class);
        // A link is built only when a Console module is present and the save returned an id; it is
        // stored under the class name plus URL.
        if (consoleModule != null && errorId != null) {
            String errorDetailsUrl = consoleModule.getAccessPath(executionContext, errorId);
            executionContext.setAttribute(ErrorLog.class.getName() + "URL", errorDetailsUrl);
        }

    }


    /**
     * Adds details to the {@link ErrorLog} object before it is saved.
     */
    protected void amendErrorLog(DefaultErrorLog el, Map<String, Object> ctxData, Throwable error) {
        // Without a classifier the log is saved uncategorized; subclasses can override this method
        // to add further details.
        if (errorClassifier != null) {
            errorClassifier.categorize(el, ctxData, error);
        }
    }


}
