package com.privavik.pulse2.model.properties;

/**
 * The scope of a customized blueprint of a realm.
 */
public class RealmCustomizedBlueprintScope extends BlueprintScope {

    public RealmCustomizedBlueprintScope(long blueprintID, boolean orphanedBlueprint) {
        super(blueprintID, orphanedBlueprint);
    }

    public PropertyScopeType getType() {
        return PropertyScopeType.CUSTOMIZED_BLUEPRINT;
    }
}
