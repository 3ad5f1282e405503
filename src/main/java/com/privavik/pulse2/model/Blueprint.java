package com.privavik.pulse2.model;

/**
 * A blueprint on the Pulse server, known to the client by its id.
 */
public class Blueprint {

    private final long id;

    public Blueprint(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
