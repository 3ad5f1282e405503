package com.privavik.pulse2.common.util;

import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Properties whose keys are iterated in sorted order.
 */
public class SortedProperties extends Properties {

    private static final long serialVersionUID = 1L;

    public Set<Object> keySet() {
        return Collections.unmodifiableSet(new TreeSet<Object>(super.keySet()));
    }
}
