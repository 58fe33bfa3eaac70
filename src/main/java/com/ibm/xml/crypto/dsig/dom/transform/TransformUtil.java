package com.ibm.xml.crypto.dsig.dom.transform;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

public class TransformUtil {

    /**
     * An attribute node that stands in a caller's node-set for a node of another element, as an
     * XPath namespace node does for a declaration made on an ancestor.
     */
    public interface AttrProxy extends Attr {
    }

    /**
     * The namespace declarations in scope at parent: "xmlns" or "xmlns:p" to the URI.
     */
    public static Map initializeDecls(Node parent) {
        // The recursion stops at the document or at a missing parent, so the root's declarations
        // go in first and nearer ones replace them.
        if (parent == null || parent.getNodeType() != Node.ELEMENT_NODE)
            return new HashMap();
        return putDecls(initializeDecls(parent.getParentNode()), parent);
    }

    /**
     * A copy of decls with element's own declarations applied; xmlns="" takes the default out of
     * scope.
     */
    public static Map putDecls(Map decls, Node element) {
        // Copying leaves decls unchanged for the caller, at the cost of one map per level.
        Map result = new HashMap(decls);
        Iterator iter = C14nUtil.collectNamespaceNodesInAncestors(element, false).values().iterator();
        while (iter.hasNext()) {
            Node a = (Node)iter.next();
            // xmlns="" takes the default out of scope. An empty value on a prefixed declaration
            // removes that prefix the same way.
            if (a.getNodeValue().length() == 0)
                result.remove(a.getNodeName());
            else
                result.put(a.getNodeName(), a.getNodeValue());
        }
        return result;
    }
}
