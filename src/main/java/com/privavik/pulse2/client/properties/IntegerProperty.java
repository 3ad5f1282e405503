/*
 * Holds an integer property value with the type of the scope that defines it and its change date;
 * Property stores and exposes all four.
 */
package com.privavik.pulse2.client.properties;

import com.privavik.pulse2.model.properties.PropertyScopeType;

import java.util.Date;

/**
 * A property with an integer value.
 */
public class IntegerProperty extends Property<Integer> {

    private static final long serialVersionUID = 1L;

    public IntegerProperty(String name, Integer value, PropertyScopeType scopeType, Date modifiedOn) {
        super(name, value, scopeType, modifiedOn);
    }
}
