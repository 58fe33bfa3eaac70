package com.ibm.xml.crypto.dsig.dom.transform;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.NodeSetData;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The node-set of one subtree, less the subtree of the omitted node (as the enveloped signature
 * transform leaves out the Signature), with comments only when withComments is set.
 */
public class TreeNodeSetData implements NodeSetData {

    private Node top;
    private Node omitted;
    private boolean withComments;

    public TreeNodeSetData(Node top, Node omitted, boolean withComments) {
        this.top = top;
        this.omitted = omitted;
        this.withComments = withComments;
    }

    public Node getTopNode() {
        return top;
    }

    public Node getOmittedNode() {
        return omitted;
    }

    public boolean isWithComments() {
        return withComments;
    }

    // Document order: each element, then its attribute nodes, then its children.
    @Override
    public Iterator iterator() {
        // The list is built anew on each call, so it follows the current DOM but costs a full walk
        // every time.
        List nodes = new ArrayList();
        collect(top, nodes);
        return nodes.iterator();
    }

    private void collect(Node node, List nodes) {
        // Returning here also skips the omitted node's attributes and whole subtree. A null
        // omitted skips nothing, and comments go wherever they stand, outside the document element
        // too.
        if (node == omitted || (node.getNodeType() == Node.COMMENT_NODE && !withComments))
            return;
        nodes.add(node);
        NamedNodeMap attrs = node.getAttributes();
        // Namespace declarations are among these, since the DOM keeps them as xmlns attributes.
        for (int i = 0; attrs != null && i < attrs.getLength(); i++)
            nodes.add(attrs.item(i));
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
            collect(child, nodes);
    }
}
