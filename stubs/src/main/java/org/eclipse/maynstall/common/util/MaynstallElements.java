/*
 * Stand-in for the Maynstall client code's DOM helpers, written from the
 * calls that the property bundle makes; not the Maynstall original.
 */
package org.eclipse.maynstall.common.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The child elements of an element that have one name, and helpers to build
 * and read DOM elements.
 */
public class MaynstallElements implements Iterable<Element> {

    private final List<Element> elements = new ArrayList<Element>();

    /**
     * @return a new element of the given name, appended to the parent
     */
    public static Element createElement(Element parent, String name) {
        Element element = parent.getOwnerDocument().createElement(name);
        parent.appendChild(element);
        return element;
    }

    /**
     * @return the first child element of the given name, or <code>null</code>
     */
    public static Element findFirstChild(Element parent, String name) {
        Iterator<Element> it = findChildren(parent, name).iterator();
        return it.hasNext() ? it.next() : null;
    }

    public static MaynstallElements findChildren(Element parent, String name) {
        MaynstallElements children = new MaynstallElements();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
            if (node instanceof Element && name.equals(node.getNodeName()))
                children.elements.add((Element)node);
        return children;
    }

    /**
     * @return the text content of the element, trimmed
     */
    public static String extractText(Element element) {
        return element.getTextContent().trim();
    }

    public Iterator<Element> iterator() {
        return elements.iterator();
    }
}
