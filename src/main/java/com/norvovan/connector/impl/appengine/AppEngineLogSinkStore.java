/*
 * Gives the JCache-backed store an App Engine memcache expiration delta. Entries expire after
 * expirationSec seconds, which defaults to 60.
 */
package com.norvovan.connector.impl.appengine;

import com.google.appengine.api.memcache.stdimpl.GCacheFactory;
import com.norvovan.connector.impl.JCacheActionContextStore;

import java.util.HashMap;
import java.util.Map;

public class AppEngineLogSinkStore extends JCacheActionContextStore {

    private int expirationSec = 60;

    @Override
    protected Map getCacheInitProperties() {
        Map props = new HashMap<>();
        // The int is autoboxed to an Integer.
        props.put(GCacheFactory.EXPIRATION_DELTA, expirationSec);
        return props;
    }

    public int getExpirationSec() {
        return expirationSec;
    }

    public void setExpirationSec(int expirationSec) {
        this.expirationSec = expirationSec;
    }

}
