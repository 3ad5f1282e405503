package com.privavik.pulse.compatibility;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * URI helpers that keep the client independent of the platform version.
 */
public class URIUtil {

    /**
     * @return the URI of the given unencoded string
     * @throws URISyntaxException when the string is not a valid URI
     */
    public static URI fromString(String uriString) throws URISyntaxException {
        return org.eclipse.core.runtime.URIUtil.fromString(uriString);
    }
}
