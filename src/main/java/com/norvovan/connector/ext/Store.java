package com.norvovan.connector.ext;

import com.norvovan.connector.AttributeProvider;
import com.norvovan.connector.DestroyListener;
import com.norvovan.connector.ErrorLogStore;
import com.norvovan.connector.NorvoVanContext;
import com.norvovan.connector.impl.InMemoryErrorLogStore;

import java.util.Map;

/**
 * Choose the ErrorStore used by NorvoVan.
 * The 'type' init parameter takes 'jdbc' (com.norvovan.jdbc.JdbcErrorLogStore)
 * or the name of an ErrorLogStore class.
 *
 * Without it, InMemoryErrorLogStore is used which only saves the last 100 error reports
 * from the current application instance
 */
public class Store extends AbstractExtension implements DestroyListener {
    protected ErrorLogStore errorLogStore;

    @Override
    public void init(NorvoVanContext globalContext, Map<String, Object> params) {
        super.init(globalContext, params);
        
        // 'type' is optional. "jdbc" in any letter case is an alias for the JDBC store; any other
        // value is used as a class name.
        String errorsStoreType = (String) getInitParam("type", false);
        if (errorsStoreType != null) {
            try {
                if ("jdbc".equalsIgnoreCase(errorsStoreType)) {
                    errorsStoreType = "com.norvovan.jdbc.JdbcErrorLogStore";
                }
                // The class needs a public no-argument constructor. The store reads its own
                // settings from this extension's init parameters.
                errorLogStore = (ErrorLogStore) getClassForName(errorsStoreType).newInstance();
                errorLogStore.init(new AttributeProvider() {
                    public Object getAttribute(String name) {
                        return getInitParam(name, true);
                    }
                });
            } catch (Exception e) {
                // Any failure, including an unknown class or one that is not an ErrorLogStore,
                // aborts init.
                throw new RuntimeException("Can't instantiate errors store class: " + errorsStoreType, e);
            }
        } else {
            errorLogStore = new InMemoryErrorLogStore();
        }
        
        // Published under the interface name so other modules can find the store in the global
        // context.
        globalContext.setAttribute(ErrorLogStore.class.getName(), errorLogStore);
    }

    public void destroy() {
        // Guards against init having failed before the store was assigned.
        if (errorLogStore != null) {
            errorLogStore.destroy();
        }
    }
}
