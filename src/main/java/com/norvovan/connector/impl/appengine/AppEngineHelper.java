/*
 * Gathers App Engine diagnostics as string maps whose keys stay in insertion order.
 * getGaeAppContext reads the application id, version, runtime environment and runtime version from
 * system properties. getGaeRequestContext reports quota usage in megacycles where the runtime
 * supports it, plus any capability in the fixed list that is not fully enabled.
 */
package com.norvovan.connector.impl.appengine;

import com.google.appengine.api.capabilities.CapabilitiesService;
import com.google.appengine.api.capabilities.CapabilitiesServiceFactory;
import com.google.appengine.api.capabilities.Capability;
import com.google.appengine.api.capabilities.CapabilityState;
import com.google.appengine.api.capabilities.CapabilityStatus;
import com.google.appengine.api.quota.QuotaService;
import com.google.appengine.api.quota.QuotaServiceFactory;

import java.util.LinkedHashMap;
import java.util.Map;

public class AppEngineHelper {

    /**
     * Fixed list of services checked on each request-context call; a service appears in the result
     * only when its status differs from ENABLED.
     */
    private static final Capability[] capabilities = {
            Capability.BLOBSTORE,
            Capability.DATASTORE,
            Capability.DATASTORE_WRITE,
            Capability.IMAGES,
            Capability.MAIL,
            Capability.MEMCACHE,
            Capability.TASKQUEUE,
            Capability.URL_FETCH,
            Capability.XMPP,
    };

    public static Map<String,String> getGaeAppContext() {
        Map<String, String> ctx = new LinkedHashMap<String,String>();
        // A value is null when its property is unset or cannot be read, but the key is still
        // added, so all four keys are always present.
        ctx.put("application.id", readSystemProperty("com.google.appengine.application.id"));
        ctx.put("application.version", readSystemProperty("com.google.appengine.application.version"));
        ctx.put("runtime.environment", readSystemProperty("com.google.appengine.runtime.environment"));
        ctx.put("runtime.version", readSystemProperty("com.google.appengine.runtime.version"));
        return ctx;
    }

    public static Map<String,String> getGaeRequestContext() {
        Map<String, String> ctx = new LinkedHashMap<String,String>();
        QuotaService quotaService = QuotaServiceFactory.getQuotaService();
        // Each quota figure is added only when the runtime supports that data type, so either key
        // may be absent.
        if (quotaService.supports(QuotaService.DataType.API_TIME_IN_MEGACYCLES)) {
            ctx.put("API time", String.valueOf(quotaService.getApiTimeInMegaCycles()));
        }
        if (quotaService.supports(QuotaService.DataType.CPU_TIME_IN_MEGACYCLES)) {
            ctx.put("CPU time", String.valueOf(quotaService.getCpuTimeInMegaCycles()));
        }
        CapabilitiesService capabilitiesService = CapabilitiesServiceFactory.getCapabilitiesService();
        for (int i = 0; i < capabilities.length; i++) {
            CapabilityState state = capabilitiesService.getStatus(capabilities[i]);
            CapabilityStatus status = state.getStatus();
            // Enabled capabilities are skipped. A capability under scheduled maintenance is still
            // usable and is shown as "ENABLED; scheduled maintenance for" plus its date. Any other
            // status is shown by its own name.
            if (!CapabilityStatus.ENABLED.equals(status)) {
                if (CapabilityStatus.SCHEDULED_MAINTENANCE.equals(status)) {
                    ctx.put(capabilities[i].getName(), "ENABLED; scheduled maintenance for " + state.getScheduledDate());
                } else {
                    ctx.put(capabilities[i].getName(), status.toString());
                }
            }
        }
        return ctx;
    }

    /**
     * System.getProperty can throw, for example a SecurityException. Catching it and returning
     * null lets the context map still be built.
     */
    private static String readSystemProperty(String propertyName) {
        try {
            return System.getProperty(propertyName);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
