package com.privavik.pulse2.model.properties;

/**
 * The scope of a blueprint of a realm.
 */
public class RealmBlueprintScope extends BlueprintScope {

    public RealmBlueprintScope(long blueprintID, boolean orphanedBlueprint) {
        super(blueprintID, orphanedBlueprint);
    }

    public PropertyScopeType getType() {
        return PropertyScopeType.BLUEPRINT;
    }
}
