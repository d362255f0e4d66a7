/*
 * Runs the wrapped action and then logs a SEVERE record carrying a test exception. It does this
 * only when the request has norvovanCmd=logTestException and, if a passcode is configured, a
 * matching 'passcode' parameter.
 */
package com.norvovan.connector.ext;

import com.norvovan.connector.ActionContext;
import com.norvovan.connector.ActionListener;
import com.norvovan.connector.NorvoVanClientContext;
import com.norvovan.connector.NorvoVanContext;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Test the installation of NorvoVan and generate a test exception
 */
public class TestExceptionGenerator extends AbstractExtension implements ActionListener {
    private static Logger log = Logger.getLogger(TestExceptionGenerator.class.getName());

    String passcode;

    @Override
    public void init(NorvoVanContext globalContext, Map<String,Object> params) {
        super.init(globalContext, params);
        // The passcode is optional. When it is null, any request with the command triggers the
        // test log, and startup only warns.
        passcode = (String) getInitParam("passcode", false);
        if (passcode == null) {
            log.warning("Use of 'passcode' with TestExceptionLogger is recommended");
        }
    }

    public void execute(NorvoVanClientContext clientContext, ActionContext actionContext)
      throws Exception {
        // The real action always runs first, so the test record is logged after the request's
        // normal work.
        actionContext.executeAction();
        if (isEnabled(clientContext, actionContext)) {
            generateTestException();
        }
    }

    protected boolean isEnabled(NorvoVanClientContext clientContext, ActionContext actionContext) {
        // Both conditions must hold, and the passcode is compared exactly with equals.
        if ("logTestException".equals(actionContext.getInput().getParameter("norvovanCmd"))
            && (passcode == null || passcode.equals(actionContext.getInput().getParameter("passcode")))) {
            return true;
        }

        return false;
    }

    protected void generateTestException() {
        // The exception is only logged, never thrown, so the request itself completes normally.
        log.log(Level.SEVERE, "Generating NorvoVan test error", new Exception("This is a NorvoVan test exception"));
    }
}
