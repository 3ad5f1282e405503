/*
 * Holds a property with a text value, passing the name, value, defining scope type and change date
 * unchanged to the generic property base.
 */
package com.privavik.pulse2.client.properties;

import com.privavik.pulse2.model.properties.PropertyScopeType;

import java.util.Date;

/**
 * A property with a text value.
 */
public class StringProperty extends Property<String> {

    private static final long serialVersionUID = 1L;

    public StringProperty(String name, String value, PropertyScopeType scopeType, Date modifiedOn) {
        super(name, value, scopeType, modifiedOn);
    }
}
