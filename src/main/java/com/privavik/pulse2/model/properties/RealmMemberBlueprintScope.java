package com.privavik.pulse2.model.properties;

/**
 * The scope of a member blueprint of a realm.
 */
public class RealmMemberBlueprintScope extends BlueprintScope {

    public RealmMemberBlueprintScope(long blueprintID, boolean orphanedBlueprint) {
        super(blueprintID, orphanedBlueprint);
    }

    public PropertyScopeType getType() {
        return PropertyScopeType.MEMBER_BLUEPRINT;
    }
}
