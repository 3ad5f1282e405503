/*
 * Identifies a realm's scope by its realm id, which getIds hands to PropertyScope for equality,
 * hashing and toString, e.g. REALM[7].
 */
package com.privavik.pulse2.model.properties;

/**
 * The scope of a realm.
 */
public class RealmScope extends PropertyScope {

    private final long realmID;

    public RealmScope(long realmID) {
        this.realmID = realmID;
    }

    public long getRealmID() {
        return realmID;
    }

    public PropertyScopeType getType() {
        return PropertyScopeType.REALM;
    }

    protected Object[] getIds() {
        return new Object[] { realmID };
    }
}
