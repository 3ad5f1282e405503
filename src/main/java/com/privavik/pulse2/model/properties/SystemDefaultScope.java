package com.privavik.pulse2.model.properties;

/**
 * The scope of the system-wide defaults.
 */
public class SystemDefaultScope extends PropertyScope {

    public PropertyScopeType getType() {
        return PropertyScopeType.SYSTEM_DEFAULT;
    }
}
