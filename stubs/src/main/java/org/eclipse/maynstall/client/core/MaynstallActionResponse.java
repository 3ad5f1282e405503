/*
 * Stand-in for the Maynstall client code's action response, written from the
 * calls that the property bundle makes; not the Maynstall original.
 */
package org.eclipse.maynstall.client.core;

import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The server's reply to an action request.
 */
public class MaynstallActionResponse {

    private final Document document;

    public MaynstallActionResponse(Document document) {
        this.document = document;
    }

    /**
     * @return the reply's <code>&lt;data&gt;</code> element
     */
    public Element getResponseData() {
        return MaynstallElements.findFirstChild(document.getDocumentElement(), "data");
    }
}
