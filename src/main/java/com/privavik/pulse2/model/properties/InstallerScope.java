/*
 * Identifies a branded installer's scope, optionally narrowed to one blueprint; PropertyScope
 * equality and hashing compare both ids from getIds.
 */
package com.privavik.pulse2.model.properties;

import com.privavik.pulse2.model.Blueprint;

/**
 * The scope of a branded installer, optionally for one blueprint.
 */
public class InstallerScope extends PropertyScope {

    private final String brandedInstallerId;

    private final Blueprint blueprint;

    public InstallerScope(String brandedInstallerId, Blueprint blueprint) {
        this.brandedInstallerId = brandedInstallerId;
        this.blueprint = blueprint;
    }

    public String getBrandedInstallerId() {
        return brandedInstallerId;
    }

    public Blueprint getBlueprint() {
        return blueprint;
    }

    public PropertyScopeType getType() {
        return PropertyScopeType.INSTALLER;
    }

    protected Object[] getIds() {
        // Without a blueprint the second id is null, so the installer alone is a scope distinct
        // from any blueprint-specific one.
        return new Object[] { brandedInstallerId, blueprint == null ? null : blueprint.getId() };
    }
}
