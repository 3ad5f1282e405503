/*
 * Stand-in for the Maynstall client code's action request, written from the
 * calls that the property bundle makes; not the Maynstall original. It posts
 * to the server at the URL in the system property maynstall.server.url.
 */
package org.eclipse.maynstall.client.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A request <code>&lt;request action=".."&gt;&lt;data/&gt;&lt;/request&gt;</code>
 * to the server.
 */
public class MaynstallActionRequest {

    private final Document document;

    public MaynstallActionRequest() {
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        document.appendChild(document.createElement("request"));
        MaynstallElements.createElement(document.getDocumentElement(), "data");
    }

    public void setAction(String action) {
        document.getDocumentElement().setAttribute("action", action);
    }

    /**
     * @return the request's <code>&lt;data&gt;</code> element
     */
    public Element getRequestData() {
        return MaynstallElements.findFirstChild(document.getDocumentElement(), "data");
    }

    /**
     * Posts the request to the server.
     * 
     * @throws HttpErrorResponse when the server answers with an error status
     * @throws IOException when no server is set or it can't be reached
     */
    public MaynstallActionResponse execute() throws IOException {
        String serverURL = System.getProperty("maynstall.server.url");
        if (serverURL == null)
            throw new IOException("No server set in maynstall.server.url");
        HttpURLConnection connection = (HttpURLConnection)new URL(serverURL).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
        } catch (TransformerException e) {
            throw new IOException(e);
        }
        int status = connection.getResponseCode();
        if (status / 100 != 2)
            throw new HttpErrorResponse(status, connection.getResponseMessage());
        try (InputStream in = connection.getInputStream()) {
            return new MaynstallActionResponse(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in));
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException(e);
        }
    }
}
