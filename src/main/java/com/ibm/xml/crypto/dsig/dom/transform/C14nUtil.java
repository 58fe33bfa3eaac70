package com.ibm.xml.crypto.dsig.dom.transform;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.crypto.dsig.XMLSignature;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The output rules of Canonical XML, shared by the canonicalization methods.
 */
public class C14nUtil {

    /**
     * Text escapes only these four characters. '>' is escaped here but not in attributes, and CR
     * becomes a reference so that XML line-end normalization cannot turn it into LF on a reparse.
     */
    private static final String TEXT_CHARS = "&<>\r";
    private static final String[] TEXT_REFS = {"&amp;", "&lt;", "&gt;", "&#xD;"};
    /**
     * Index k of each chars string pairs with index k of its refs array, so a new character needs
     * its reference at the same position.
     */
    private static final String ATTR_CHARS = "&<\"\t\n\r";
    private static final String[] ATTR_REFS = {"&amp;", "&lt;", "&quot;", "&#x9;", "&#xA;", "&#xD;"};

    private static void escape(String s, String chars, String[] refs, Writer wr) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Each char is looked up on its own, so characters of a surrogate pair pass through
            // unchanged.
            int k = chars.indexOf(c);
            if (k < 0)
                wr.write(c);
            else
                wr.write(refs[k]);
        }
    }

    public static void serializeText(String text, Writer wr) throws IOException {
        escape(text, TEXT_CHARS, TEXT_REFS, wr);
    }

    public static void serializeAttribute(Node attr, Writer wr, boolean namespace) throws IOException {
        serializeAttribute(attr.getNodeName(), attr.getNodeValue(), wr, namespace);
    }

    /**
     * Writes ' name="value"'; namespace tells a declaration from an attribute, and both are
     * escaped alike.
     */
    public static void serializeAttribute(String name, String value, Writer wr, boolean namespace) throws IOException {
        wr.write(' ');
        wr.write(name);
        wr.write("=\"");
        escape(value, ATTR_CHARS, ATTR_REFS, wr);
        wr.write('"');
    }

    public static void serializePI(Node pi, Writer wr) throws IOException {
        String data = pi.getNodeValue();
        String target = pi.getNodeName();
        // When the data is empty the PI is written as <?target?>, with no space before "?>".
        serializeOutside(pi, "<?" + (data.length() == 0 ? target : target + " " + data) + "?>", wr);
    }

    public static void serializeComment(Node comment, Writer wr) throws IOException {
        serializeOutside(comment, "<!--" + comment.getNodeValue() + "-->", wr);
    }

    // Outside the document element a line break separates the node from it: after a node that
    // comes before, before a node that comes after.
    private static void serializeOutside(Node node, String text, Writer wr) throws IOException {
        Node parent = node.getParentNode();
        // A node whose parent is not the document, or which has no parent, gets no line break.
        boolean outside = parent != null && parent.getNodeType() == Node.DOCUMENT_NODE;
        boolean after = outside &&
            (((Document)parent).getDocumentElement().compareDocumentPosition(node) & Node.DOCUMENT_POSITION_FOLLOWING) != 0;
        if (after)
            wr.write('\n');
        wr.write(text);
        if (outside && !after)
            wr.write('\n');
    }

    private static boolean isNamespaceDecl(Node attr) {
        String name = attr.getNodeName();
        // A declaration is told by its qualified name, so one is found even on an attribute made
        // without namespace support.
        return name.equals("xmlns") || name.startsWith("xmlns:");
    }

    private static String localName(Node attr) {
        // getLocalName is null on attributes made without namespace support, so the qualified name
        // is used instead.
        return (attr.getLocalName() == null) ? attr.getNodeName() : attr.getLocalName();
    }

    // Declarations first, the default ("xmlns" sorts before "xmlns:") then by prefix; then
    // attributes by namespace URI, none first, then by local name.
    private static int compare(Node a, Node b) {
        boolean nsa = isNamespaceDecl(a);
        if (nsa != isNamespaceDecl(b))
            return nsa ? -1 : 1;
        // Declarations compare by full name. "xmlns" is a prefix of "xmlns:p", so it sorts first.
        if (nsa)
            return a.getNodeName().compareTo(b.getNodeName());
        // An attribute with no namespace compares as the empty URI, which sorts before any other
        // URI.
        String ua = (a.getNamespaceURI() == null) ? "" : a.getNamespaceURI();
        String ub = (b.getNamespaceURI() == null) ? "" : b.getNamespaceURI();
        int c = ua.compareTo(ub);
        // String.compareTo orders by UTF-16 code unit, so "Z" sorts before "a".
        return (c != 0) ? c : localName(a).compareTo(localName(b));
    }

    /**
     * Sorts array[0..lastIndex] into canonical order.
     */
    public static void bubbleSortNodeArray(Node[] array, int lastIndex) {
        // Each pass carries the largest remaining node to end. Swaps happen only on a strict
        // greater, so equal nodes keep their order. A lastIndex of 0 or -1 sorts nothing.
        for (int end = lastIndex; end > 0; end--) {
            for (int i = 0; i < end; i++) {
                if (compare(array[i], array[i + 1]) > 0) {
                    Node t = array[i];
                    array[i] = array[i + 1];
                    array[i + 1] = t;
                }
            }
        }
    }

    /**
     * The namespace declaration attributes of node, name to Attr; with ancestors, also those of
     * its ancestors, the nearest winning.
     */
    public static Hashtable collectNamespaceNodesInAncestors(Node node, boolean ancestors) {
        Node parent = node.getParentNode();
        // The recursion ends at a node with no parent. The nearest declaration wins because a
        // node's own entries are put after those of its ancestors.
        Hashtable table = (ancestors && parent != null) ? collectNamespaceNodesInAncestors(parent, true) : new Hashtable();
        NamedNodeMap attrs = node.getAttributes();
        // A node that is not an element has null attributes and adds nothing.
        for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
            if (isNamespaceDecl(attrs.item(i)))
                table.put(attrs.item(i).getNodeName(), attrs.item(i));
        }
        return table;
    }

    /**
     * Whether ancestor holds the node, or the owner of the Attributes.
     */
    public static boolean isAncestor(Object nodeOrAttributes, Node ancestor) {
        // For an Attributes the walk starts at owner itself, so an element counts as its own
        // ancestor there. For a node it starts at the parent.
        Node node = (nodeOrAttributes instanceof Attributes) ?
            ((Attributes)nodeOrAttributes).owner : ((Node)nodeOrAttributes).getParentNode();
        for (; node != null; node = node.getParentNode()) {
            if (node == ancestor)
                return true;
        }
        return false;
    }

    public static class NodeListImpl implements NodeList {

        /**
         * The iterator is drained once, at construction, so the list does not follow later changes
         * to its source.
         */
        private List nodes = new ArrayList();

        public NodeListImpl(Iterator iter) {
            while (iter.hasNext())
                nodes.add(iter.next());
        }

        @Override
        public Node item(int index) {
            // index must lie in 0 to getLength() - 1.
            return (Node)nodes.get(index);
        }

        @Override
        public int getLength() {
            return nodes.size();
        }
    }

    /**
     * The attribute nodes of one element in a node-set. Written after the element's name, they
     * are the namespace declarations that exclusive canonicalization renders there, worked out
     * from the declarations in scope, since a DOM node-set holds no namespace nodes; written on
     * their own, they are the attributes of an element outside the node-set.
     */
    public static class Attributes {

        private Node owner;
        private Hashtable nodes;
        // Namespace declarations in scope at owner, as XPath gives an element namespace nodes.
        private Hashtable scope;
        // Declarations in effect in the output at owner; null until serialized.
        private Map effect = null;

        public Attributes(Node owner, Hashtable nodes) {
            this.owner = owner;
            this.nodes = nodes;
            // Scope is computed once here, so later DOM changes above owner are not seen.
            this.scope = collectNamespaceNodesInAncestors(owner, true);
        }

        /**
         * Whether name is bound to a namespace at owner: in the output once serialized, in scope
         * before; an empty default binds none.
         */
        public boolean contains(String name) {
            Object value;
            if (effect != null)
                value = effect.get(name);
            else
                value = scope.containsKey(name) ? ((Attr)scope.get(name)).getValue() : null;
            // A declaration bound to the empty string, as xmlns="" is, counts as no binding.
            return value != null && !value.equals("");
        }

        /**
         * Whether serialize has decided on this declaration, so that it is not written again.
         */
        public boolean rendered(String name) {
            return scope.containsKey(name);
        }

        /**
         * Writes the declarations that owner, whose prefix is given ("" for none), or its
         * attributes use, or that prefixList names, unless the nearest output ancestor on stack
         * has them in effect; with a null prefix, owner is outside the node-set and the nodes
         * are written as they are.
         */
        public void serialize(Stack stack, List prefixList, String prefix, Writer wr) throws IOException {
            Node[] array;
            int n = 0;
            if (prefix == null) {
                // Outside the node-set every attribute is written as it stands, with no namespace
                // work.
                array = (Node[])nodes.values().toArray(new Node[0]);
                n = array.length;
            } else {
                boolean listsDefault = prefixList != null && prefixList.contains("#default");
                boolean hasDefault = contains("xmlns");
                // Starting from the effect of the nearest output ancestor keeps a declaration it
                // wrote from being repeated. The element on top of stack must already be
                // serialized, or its effect is still null. An empty stack starts from nothing.
                effect = stack.empty() ? new HashMap() : new HashMap(((Attributes)stack.peek()).effect);
                // serializeSubset has undone an inherited default with xmlns="".
                if (!hasDefault && (prefix.length() == 0 || listsDefault))
                    effect.remove("xmlns");
                // Sized for every declaration in scope, the most that can be written; n counts
                // those actually used.
                array = new Node[scope.size()];
                Iterator iter = scope.values().iterator();
                while (iter.hasNext()) {
                    Attr a = (Attr)iter.next();
                    String name = a.getName();
                    String value = a.getValue();
                    // Empty bindings such as xmlns="" are never written here, and neither is a
                    // binding equal to the one already in effect.
                    if (value.length() == 0 || value.equals(effect.get(name)))
                        continue;
                    // substring(6) drops "xmlns:", so "xmlns:ds" gives "ds". The default counts as
                    // listed only through "#default".
                    boolean listed = name.equals("xmlns") ? listsDefault : prefixList != null && prefixList.contains(name.substring(6));
                    if (!listed && !ExcC14nTransformer.isVisiblyUtilized(name, owner))
                        continue;
                    // The binding is recorded even when it is not put in array, so descendants do
                    // not write it again.
                    effect.put(name, value);
                    // serializeAttributes always writes the owner's own XML-DSig default.
                    if (!(name.equals("xmlns") && value.equals(XMLSignature.XMLNS) && a.getOwnerElement() == owner))
                        array[n++] = a;
                }
            }
            // With n of 0 the sort gets -1 and does nothing.
            bubbleSortNodeArray(array, n - 1);
            for (int i = 0; i < n; i++)
                serializeAttribute(array[i], wr, prefix != null);
        }
    }
}
