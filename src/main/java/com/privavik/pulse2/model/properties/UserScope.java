/*
 * Identifies a user's scope by the user's id rather than the User object, so two scopes for the
 * same id compare equal.
 */
package com.privavik.pulse2.model.properties;

import com.privavik.pulse2.model.User;

/**
 * The scope of a user.
 */
public class UserScope extends PropertyScope {

    private final User user;

    public UserScope(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    public PropertyScopeType getType() {
        return PropertyScopeType.USER;
    }

    protected Object[] getIds() {
        return new Object[] { user.getId() };
    }
}
