package com.privavik.pulse2.client.properties;

import java.io.Serializable;
import java.util.Map;

/**
 * The properties of one scope as the server last sent them, with the server's
 * time of their last update.
 */
public class CachedProperties implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Property<?>> properties;

    private final long lastUpdatedOn;

    public CachedProperties(Map<String, Property<?>> properties, long lastUpdatedOn) {
        this.properties = properties;
        this.lastUpdatedOn = lastUpdatedOn;
    }

    public Map<String, Property<?>> getProperties() {
        return properties;
    }

    public long getLastUpdatedOn() {
        return lastUpdatedOn;
    }
}
