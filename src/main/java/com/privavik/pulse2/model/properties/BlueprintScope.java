package com.privavik.pulse2.model.properties;

/**
 * The scope of a blueprint of a realm, in one of its forms.
 */
public abstract class BlueprintScope extends PropertyScope implements IBlueprintScope {

    private final long blueprintID;

    private final boolean orphanedBlueprint;

    protected BlueprintScope(long blueprintID, boolean orphanedBlueprint) {
        this.blueprintID = blueprintID;
        this.orphanedBlueprint = orphanedBlueprint;
    }

    public long getBlueprintID() {
        return blueprintID;
    }

    public boolean isOrphanedBlueprint() {
        return orphanedBlueprint;
    }

    protected Object[] getIds() {
        return new Object[] { blueprintID };
    }
}
