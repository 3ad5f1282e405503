/*
 * Stand-in for the Pulse server, not its code: a small HTTP server on the
 * loopback address that answers the action getScopedProperties from an XML
 * data file, re-read on each request.
 *
 * Usage: PropertyServer <port, 0 for any> <data file>
 */
package com.privavik.pulse2.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpServer;

/**
 * The data file holds <code>&lt;scope type=".." updatedOn=".." ...&gt;</code>
 * entries with the properties of each scope; a request's
 * <code>&lt;scope&gt;</code> element is answered with the entry whose other
 * attributes equal its own.
 */
public class PropertyServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Pulse server stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    public static HttpServer start(int port, File dataFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                byte[] reply = answer(parse(exchange.getRequestBody()), dataFile);
                exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
                exchange.sendResponseHeaders(reply == null ? 400 : 200, reply == null ? -1 : reply.length);
                if (reply != null)
                    exchange.getResponseBody().write(reply);
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    /**
     * @return the reply to the request, or <code>null</code> for an unknown
     *         action
     */
    static byte[] answer(Document request, File dataFile) throws Exception {
        if (!"getScopedProperties".equals(request.getDocumentElement().getAttribute("action")))
            return null;
        Element eRequestData = MaynstallElements.findFirstChild(request.getDocumentElement(), "data");
        Map<String, String> scope = attributes(MaynstallElements.findFirstChild(eRequestData, "scope"));

        Document reply = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        reply.appendChild(reply.createElement("response"));
        Element eData = MaynstallElements.createElement(reply.getDocumentElement(), "data");
        Element eProperties = MaynstallElements.createElement(eData, "properties");

        try (InputStream in = new FileInputStream(dataFile)) {
            for (Element eScope : MaynstallElements.findChildren(parse(in).getDocumentElement(), "scope")) {
                if (!attributes(eScope).equals(scope))
                    continue;
                String updatedOn = eScope.getAttribute("updatedOn");
                if (eRequestData.hasAttribute("updatedOn")
                        && Long.parseLong(eRequestData.getAttribute("updatedOn")) >= Long.parseLong(updatedOn)) {
                    eData.setAttribute("upToDate", "true");
                    break;
                }
                eData.setAttribute("updatedOn", updatedOn);
                for (Node child = eScope.getFirstChild(); child != null; child = child.getNextSibling())
                    eProperties.appendChild(reply.importNode(child, true));
                break;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(reply), new StreamResult(out));
        return out.toByteArray();
    }

    private static Document parse(InputStream in) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
    }

    /**
     * @return the attributes of a scope element but its updatedOn
     */
    private static Map<String, String> attributes(Element eScope) {
        Map<String, String> attributes = new HashMap<String, String>();
        NamedNodeMap map = eScope.getAttributes();
        for (int i = 0; i < map.getLength(); i++)
            attributes.put(map.item(i).getNodeName(), map.item(i).getNodeValue());
        attributes.remove("updatedOn");
        return attributes;
    }
}
