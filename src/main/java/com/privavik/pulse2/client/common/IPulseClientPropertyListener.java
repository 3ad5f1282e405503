package com.privavik.pulse2.client.common;

/**
 * Told when a client property is set or cleared.
 */
public interface IPulseClientPropertyListener {

    void propertySet(String name, String value);

    void propertyCleared(String name);
}
