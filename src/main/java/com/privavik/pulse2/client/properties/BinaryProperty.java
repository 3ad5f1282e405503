package com.privavik.pulse2.client.properties;

import com.privavik.pulse2.model.properties.PropertyScopeType;

import java.util.Date;

/**
 * An image property; its value is the URL of the image.
 */
public class BinaryProperty extends Property<String> {

    private static final long serialVersionUID = 1L;

    public BinaryProperty(String name, String value, PropertyScopeType scopeType, Date modifiedOn) {
        super(name, value, scopeType, modifiedOn);
    }
}
