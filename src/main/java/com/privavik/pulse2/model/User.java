package com.privavik.pulse2.model;

/**
 * A user of the Pulse server, known to the client by its id.
 */
public class User {

    private final long id;

    public User(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
