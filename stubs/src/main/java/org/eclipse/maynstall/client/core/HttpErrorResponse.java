/*
 * Stand-in for the Maynstall client code's HTTP error, written from the
 * calls that the property bundle makes; not the Maynstall original.
 */
package org.eclipse.maynstall.client.core;

import java.io.IOException;

/**
 * The server answered a request with a status other than 2xx.
 */
public class HttpErrorResponse extends IOException {

    private static final long serialVersionUID = 1L;

    public HttpErrorResponse(int status, String message) {
        super("HTTP " + status + ": " + message);
    }
}
