package com.privavik.pulse2.model.properties;

/**
 * The levels at which a property can be defined, from the lowest to the
 * highest.
 */
public enum PropertyScopeType {

    SYSTEM_DEFAULT, REALM, BLUEPRINT, CUSTOMIZED_BLUEPRINT, MEMBER_BLUEPRINT, INSTALLER, USER, HOST, CLIENT_PROPERTIES, SYSTEM_OVERRIDE;

    /**
     * @return <code>true</code> when this type comes later (is higher) than
     *         the given one
     */
    public boolean isHigher(PropertyScopeType other) {
        return compareTo(other) > 0;
    }
}
