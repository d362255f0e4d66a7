/*
 * Base for extensions that keeps the shared context and the parameter map given to init and offers
 * lookups over them. Parameters are read from the extension's own map, optionally falling back to
 * attributes of the shared context. They are then turned into objects, properties, classes or
 * on/off flags. init must run before any helper, since each lookup reads the stored map or
 * context.
 */
package com.norvovan.connector.ext;

import com.norvovan.connector.NorvoVanContext;
import com.norvovan.connector.NorvoVanExtension;

import java.util.Map;
import java.util.Properties;

import norvovan.repackaged.JsonCodec;

public abstract class AbstractExtension
    implements NorvoVanExtension {

    public static final String CONFIG_ALWAYS = "always";

    private NorvoVanContext context;
    private Map<String, Object> initParams;


    @Override
    public void init(NorvoVanContext globalContext, Map<String, Object> params) {
        this.context = globalContext;
        this.initParams = params;
    }


    protected NorvoVanContext getNorvoVanContext() {
        return context;
    }


    protected Object getInitParam(String name, boolean acceptGlobal) {
        return getInitParam(name, acceptGlobal, null);
    }


    /**
     * Lookup order is the extension's own parameter first, then the global attribute of the same
     * name when acceptGlobal is true, then defaultValue.
     */
    protected Object getInitParam(String name, boolean acceptGlobal, Object defaultValue) {
        Object v = initParams.get(name);
        if (v == null && acceptGlobal) {
            v = context.getAttribute(name);
        }
        if (v == null) {
            return defaultValue;
        }
        return v;
    }


    protected Object getInitParam(String name) {
        return getInitParam(name, false);
    }


    protected Properties getInitParams(String[] names, boolean acceptGlobal) {
        Properties props = new Properties();
        for (int i = 0; i < names.length; i++) {
            Object v = getInitParam(names[i], acceptGlobal);
            // Names without a value are skipped, because Properties rejects null values.
            if (v != null) {
                props.put(names[i], v);
            }
        }
        return props;
    }


    protected Class getClassForName(String name) {
        try {
            // Exceptions such as ClassNotFoundException give null; Errors are not caught here.
            return Class.forName(name);
        } catch (Exception e) {
            return null;
        }
    }


    protected boolean isOptionEnabled(String name) {
        return isOptionEnabled(name, false);
    }


    protected boolean isOptionEnabled(String name, boolean acceptGlobal) {
        Object v = getInitParam(name, acceptGlobal);
        // Only a missing value or the exact string off disables an option; on, yes or even false
        // enable it.
        if (v == null || "off".equals(v)) {
            return false;
        }
        return true;
    }


    protected String toJSON(Map<String, Object> data) {
        return JsonCodec.encode(data);
    }

}
