package com.privavik.pulse2.model.properties;

/**
 * A scope of a blueprint; an orphaned blueprint is no longer known to the
 * server.
 */
public interface IBlueprintScope {

    boolean isOrphanedBlueprint();
}
