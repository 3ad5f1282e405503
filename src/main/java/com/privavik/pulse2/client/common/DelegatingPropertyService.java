package com.privavik.pulse2.client.common;

import java.net.URL;
import java.util.Date;
import java.util.Set;

/**
 * Property access for bundles that cannot depend on the property bundle: it
 * registers its implementation, which scopes are passed to as plain objects.
 */
public abstract class DelegatingPropertyService {

    private static DelegatingPropertyService instance;

    /**
     * @return the registered service, or <code>null</code> before the
     *         property bundle has started
     */
    public static DelegatingPropertyService getInstance() {
        return instance;
    }

    public static void setInstance(DelegatingPropertyService service) {
        instance = service;
    }

    public abstract String getStringProperty(String key, String defaultValue);

    public abstract Integer getIntegerProperty(String key, Integer defaultValue);

    public abstract Boolean getBooleanProperty(String key, Boolean defaultValue);

    public abstract String getStringProperty(String key, Object context, String defaultValue);

    public abstract Integer getIntegerProperty(String key, Object context, Integer defaultValue);

    public abstract Boolean getBooleanProperty(String key, Object context, Boolean defaultValue);

    public abstract void setScope(Object context);

    public abstract byte[] getBinaryProperty(String key, Object context, byte[] defaultValue);

    public abstract Date getModifiedOn(String key, Object context);

    public abstract Set<String> getPropertyNames(Object context);

    public abstract boolean isDefinedInScopeHierarchy(String key, Object context);

    public abstract String getLanguage();

    public abstract URL getBinaryCacheURL(String key, Object context);
}
