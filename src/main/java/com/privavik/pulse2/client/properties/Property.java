package com.privavik.pulse2.client.properties;

import com.privavik.pulse2.model.properties.PropertyScopeType;

import java.io.Serializable;
import java.util.Date;

/**
 * A named property value, with the type of the scope that defines it and the
 * date of its last change.
 */
public class Property<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final T value;

    private final PropertyScopeType scopeType;

    private final Date modifiedOn;

    public Property(String name, T value, PropertyScopeType scopeType, Date modifiedOn) {
        this.name = name;
        this.value = value;
        this.scopeType = scopeType;
        this.modifiedOn = modifiedOn;
    }

    public T getValue() {
        return value;
    }

    public PropertyScopeType getScopeType() {
        return scopeType;
    }

    public Date getModifiedOn() {
        return modifiedOn;
    }
}
