package com.privavik.pulse2.model.properties;

/**
 * The scope of the system-wide overrides.
 */
public class SystemOverrideScope extends PropertyScope {

    public PropertyScopeType getType() {
        return PropertyScopeType.SYSTEM_OVERRIDE;
    }
}
