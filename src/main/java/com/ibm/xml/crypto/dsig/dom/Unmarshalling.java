/*
 * Helpers for reading parameter elements: a test for nodes that hold nothing to read, and an
 * attribute value lookup.
 */
package com.ibm.xml.crypto.dsig.dom;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Unmarshalling {

    // Comments, PIs and whitespace between elements carry no parameter.
    public static boolean isIgnorableNode2(Node node) {
        switch (node.getNodeType()) {
        case Node.COMMENT_NODE:
        case Node.PROCESSING_INSTRUCTION_NODE:
            return true;
        case Node.TEXT_NODE:
            // Only space, tab, CR and LF count, and an empty text node matches too.
            return node.getNodeValue().matches("[ \t\r\n]*");
        default:
            return false;
        }
    }

    public static String getAttributeValue(Node node, String name) {
        Attr attr = ((Element)node).getAttributeNode(name);
        // null when the attribute is absent, "" when it is present but empty.
        return (attr == null) ? null : attr.getValue();
    }
}
