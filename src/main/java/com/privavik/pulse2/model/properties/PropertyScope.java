package com.privavik.pulse2.model.properties;

import java.util.Arrays;

/**
 * The scope in which properties are read. Scopes of the same class with the
 * same ids are equal, so that they can be used as keys of the property caches.
 */
public abstract class PropertyScope {

    public abstract PropertyScopeType getType();

    /**
     * @return the ids that tell this scope from the other scopes of its class
     */
    protected Object[] getIds() {
        return new Object[0];
    }

    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass() && Arrays.equals(getIds(), ((PropertyScope)obj).getIds());
    }

    public int hashCode() {
        return getClass().hashCode() * 31 + Arrays.hashCode(getIds());
    }

    public String toString() {
        return getType() + Arrays.toString(getIds());
    }
}
