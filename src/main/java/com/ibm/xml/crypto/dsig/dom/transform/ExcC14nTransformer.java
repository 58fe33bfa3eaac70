/*
 * Turns XML into exclusive-canonical UTF-8 bytes for use as a signature canonicalization or
 * transform method. Parameters enter through init(TransformParameterSpec), or through
 * init(XMLStructure), which parses an InclusiveNamespaces child and then calls the first init;
 * marshalParams writes them back out. Both inits set the prefixList field, and transform reads it
 * together with withComments. transform takes one of two paths: a whole subtree goes through the
 * serializeNode/serializeElement recursion, which carries maps of in-scope and already-rendered
 * namespace declarations. Any other node set goes through serializeSubset, which first groups
 * attributes with their owner elements and then writes the result recursively, using a stack of
 * the attribute groups of open elements.
 */
package com.ibm.xml.crypto.dsig.dom.transform;

import com.ibm.xml.crypto.dsig.Constants;
import com.ibm.xml.crypto.dsig.dom.DOMUtil;
import com.ibm.xml.crypto.dsig.dom.Marshalling;
import com.ibm.xml.crypto.dsig.dom.Unmarshalling;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.spec.ExcC14NParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Equality is by algorithm and parameters, so any CanonicalizationMethod with the same values
 * compares equal, whatever its class.
 */
public class ExcC14nTransformer extends TransformBase implements CanonicalizationMethod, Constants {

    static final boolean DEBUG = false;

    /**
     * Defaults to false; in the tree path it is ANDed with the data's own comment flag, so
     * comments appear only when both allow them.
     */
    protected boolean withComments = false;

    /**
     * Null when there is no spec or the spec's list is empty, so the serializers only need a null
     * test to skip every prefix-list check; "#default" in the list stands for the default
     * namespace.
     */
    private List prefixList = null;

    public ExcC14nTransformer() {
    }

    @Override
    public void init(TransformParameterSpec spec) throws InvalidAlgorithmParameterException {
        // A null spec clears both fields, which leaves the serializers with no inclusive prefixes.
        if (spec == null) {
            this.spec = null;
            prefixList = null;
        } else {
            if (!(spec instanceof ExcC14NParameterSpec)) {
                throw new InvalidAlgorithmParameterException("ExcC14NParameterSpec is expected: " + spec.getClass().getName());
            }
            this.spec = spec;
            ExcC14NParameterSpec ecspec = (ExcC14NParameterSpec)spec;
            prefixList = ecspec.getPrefixList();
            // Only the field is normalized to null; this.spec still keeps the spec with its empty
            // list, so marshalParams still writes an element.
            if (prefixList.isEmpty())
                prefixList = null;

            // Validation runs after both fields are assigned, so when it throws, this.spec and
            // prefixList already hold the rejected spec.
            Iterator iter = ecspec.getPrefixList().iterator();
            while (iter.hasNext()) {
                Object o = iter.next();
                if (!(o instanceof String)) {
                    throw new InvalidAlgorithmParameterException("PrefixList has non-String member: " + o);
                }
                // "#default" is the only entry exempt from the name pattern.
                if (!"#default".equals(o) && !checkPrefix((String)o)) {
                    throw new InvalidAlgorithmParameterException("Invalid prefix: " + o);
                }
            }
        }
    }

    // A prefix is an XML NCName: a letter or '_', then letters, digits, '.', '-' or '_'.
    private boolean checkPrefix(String prefix) {
        // For example, "ds" and "_x1" match, but "1a" fails because it starts with a digit, and
        // "a:b" fails because a colon is not in the allowed set.
        return prefix.matches("[\\p{L}_][\\p{L}\\p{N}._-]*");
    }

    @Override
    public void marshalParams(XMLStructure parent, XMLCryptoContext xcontext) throws MarshalException {
        if (parent == null)
            throw new NullPointerException();
        if (! (parent instanceof DOMStructure)) {
            throw new ClassCastException("parent must be of type DOMStructure.");
        }
        // Without a spec no child element is written, which matches init(XMLStructure), where no
        // child element means a null spec.
        if (spec == null)
            return;
        Element el = (Element)((DOMStructure)parent).getNode();
        Document factory = el.getOwnerDocument();
        ExcC14NParameterSpec cspec = (ExcC14NParameterSpec)spec;

        // Entries are joined with single spaces, so [ds, #default] becomes "ds #default".
        Iterator iter = cspec.getPrefixList().iterator();
        // create PrefixList attribute of InclusiveNamespaces element.
        StringBuffer buffer = new StringBuffer();
        while (iter.hasNext()) {
            if (buffer.length() > 0)
                buffer.append(" ");
            buffer.append((String)iter.next());
        }
        Element incl = Marshalling.createElement((DOMCryptoContext)xcontext, factory, "http://www.w3.org/2001/10/xml-exc-c14n#", "InclusiveNamespaces", true);
        incl.setAttributeNS(null, "PrefixList", new String(buffer));

        // The InclusiveNamespaces element is appended after any children the parent element
        // already has.
        el.appendChild(incl);
    }

    @Override
    public void init(XMLStructure parent, XMLCryptoContext xcontext) throws InvalidAlgorithmParameterException {
        if (parent == null)
            throw new NullPointerException("XMLStructure must not be null.");
        // The cast is unchecked, so a parent that is not a DOMStructure fails here with
        // ClassCastException.
        Element el = (Element)((DOMStructure)parent).getNode();

        // look for the parameter element
        Node param = null;
        // Ignorable children are skipped; any other non-element child, or a second element, is
        // rejected, so at most one parameter element is accepted.
        Node child = DOMUtil.getFirstChild2(el);
        for (; child != null; child = DOMUtil.getNextSibling2(child)) {
            if (Unmarshalling.isIgnorableNode2(child))
                continue;
            if (child.getNodeType() != Node.ELEMENT_NODE)
                throw new InvalidAlgorithmParameterException("Exc-c14n does not support specified node: " + child.getNodeName());
            if (param != null) {
                throw new InvalidAlgorithmParameterException("Exc-c14n does not support specified parameter element: " + child.getNodeName());
            }
            param = child;
        }

        TransformParameterSpec spec = null;
        if (param != null) {
            List prefixes = null;

            if ("http://www.w3.org/2001/10/xml-exc-c14n#".equals(param.getNamespaceURI()) &&
                    "InclusiveNamespaces".equals(param.getLocalName())) {

                String value = Unmarshalling.getAttributeValue(param, "PrefixList");
                if (value != null) {
                    // The value is split on spaces, tabs and line breaks, so "ds  xs\n" gives [ds,
                    // xs]; a missing or blank attribute ends as an empty list, and init then sets
                    // prefixList to null.
                    StringTokenizer tokenizer = new StringTokenizer(value, " \r\n\t");
                    while (tokenizer.hasMoreTokens()) {
                       String p = tokenizer.nextToken ();
                       if (prefixes == null)
                           prefixes = new LinkedList();
                       prefixes.add(p);
                    }
                }
                // make sure it is not null
                if (prefixes == null)
                    prefixes = new LinkedList();
            }
            else {
                throw new InvalidAlgorithmParameterException("The parameter must be {http://www.w3.org/2001/10/xml-exc-c14n#, InclusiveNamesapces}: " + param.getNodeName());
            }
            spec = new ExcC14NParameterSpec(prefixes);
        }
        // Delegating to init applies the same String and prefix-name checks to parsed values; a
        // null spec (no child) clears the parameters.
        init(spec);
    }

    @Override
    public Data transform(Data in, XMLCryptoContext xcontext) throws TransformException {
        if (in == null)
            throw new NullPointerException("The Data parameter is null.");

        ByteArrayOutputStream baos;
        try {
            // A TreeNodeSetData result is written as a subtree minus its omitted node; any other
            // node set is written from its iterator as a list of nodes.
            NodeSetData nodeSet = toNodeSet(in, xcontext);
            baos = new ByteArrayOutputStream();
            java.io.Writer wr = new OutputStreamWriter(baos, "UTF-8");
            if (nodeSet instanceof TreeNodeSetData) {
                TreeNodeSetData tree = (TreeNodeSetData)nodeSet;
                // serialize with comments specified by data
                serializeNode(prefixList, tree.getTopNode(), tree.getOmittedNode(), tree.isWithComments() && withComments, wr);
            }
            else {
                serializeSubset(prefixList, new C14nUtil.NodeListImpl(nodeSet.iterator()), withComments, wr);
            }
            // Closing the writer flushes the characters it has buffered into baos; toByteArray
            // before this could return truncated output.
            wr.close();
            baos.close();
        }
        catch (Exception e) {
            // Every failure is wrapped, including the IOException and XMLSignatureException thrown
            // by the serializers.
            throw new TransformException(e);
        }
        return new BinaryData(baos.toByteArray());
    }

    public static void serializeSubset(List prefixList, NodeList nodeList, boolean withComments, java.io.Writer wr) throws java.io.IOException, XMLSignatureException {
        Vector nodeVector = new Vector(nodeList.getLength());
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
                Node owner = ((Attr)node).getOwnerElement();
                Hashtable attributes = new Hashtable();
                while (i < nodeList.getLength()) {
                    Node node2 = nodeList.item(i);
                    // This collects every attribute with the same owner, whatever its name,
                    // because the owner element is not in the list to supply the rest.
                    if (node2.getNodeType() == Node.ATTRIBUTE_NODE && owner == ((Attr)node2).getOwnerElement()) {
                        attributes.put(node2.getNodeName(), node2);
                        i++;
                    } else {
                        break;
                    }
                }
                nodeVector.addElement(new C14nUtil.Attributes(owner, attributes));
                // The inner loop leaves i on the first node that does not belong to the group;
                // stepping back lets the outer i++ land on it.
                i--;
            } else {
                nodeVector.addElement(node);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Hashtable attributes = new Hashtable();
                    Node attr;
                    if (i + 1 < nodeList.getLength() &&
                        (attr = nodeList.item(i + 1)).getNodeType() == Node.ATTRIBUTE_NODE &&
                        ((Attr)attr).getOwnerElement() == node) {
                        i++;
                        while (i < nodeList.getLength()) {
                            Node node2 = nodeList.item(i);
                            if (node2.getNodeType() == Node.ATTRIBUTE_NODE && node == ((Attr)node2).getOwnerElement()) {
                                if (node2 instanceof TransformUtil.AttrProxy ||
                                    (node2 != null && node2.getNodeName().startsWith("xmlns"))) {
                                    attributes.put(node2.getNodeName(), node2);
                                }
                                i++;
                            } else {
                                break;
                            }
                        }
                        // An empty default declaration is dropped from the group, so the xmlns=""
                        // check in the recursive writer decides whether to emit it.
                        if (attributes.containsKey("xmlns") &&
                            ((Attr)attributes.get("xmlns")).getNodeValue().length() == 0) {
                            attributes.remove("xmlns");
                        }
                        i--;
                    }
                    nodeVector.addElement(new C14nUtil.Attributes(node, attributes));
                }
            }
        }
        // Holds the Attributes entry of each element currently open, so the top of the stack is
        // the group of the nearest enclosing element.
        Stack stack = new Stack();
        for (int i = 0; i < nodeVector.size(); i++)
            serializeSubset(stack, prefixList, nodeVector, i, withComments, wr);
    }


    /**
     * Writes entry i; entries already written are set to null so later passes of the outer loop
     * skip them. An element writes every following entry that is its descendant, so its whole
     * subtree comes out between its tags.
     */
    private static void serializeSubset(Stack stack, List prefixList, Vector nodeVector, int i, boolean withComments, java.io.Writer wr)
        throws java.io.IOException, XMLSignatureException {
        Object obj = nodeVector.elementAt(i);
        if (obj == null)
            return;
        if (obj instanceof C14nUtil.Attributes) {
            // An Attributes entry reached here was not taken by its element, so it is written
            // alone and cleared.
            nodeVector.setElementAt(null, i);
            ((C14nUtil.Attributes)obj).serialize(null, prefixList, null, wr);
            return;
        }
        Node node = (Node)obj;
        int type = node.getNodeType();
        if (type == Node.DOCUMENT_NODE) {
            return;
        } else if (type != Node.ELEMENT_NODE) {
            // Nodes other than elements are written by C14nTransformer.serializeNode; document
            // nodes produce nothing themselves, since their children are separate entries.
            C14nTransformer.serializeNode(null, node, null, withComments, true, wr);
            return;
        }
        wr.write("<");
        wr.write(node.getNodeName());

        C14nUtil.Attributes ancestorAttrs = stack.empty() ? null : (C14nUtil.Attributes)stack.peek();
        C14nUtil.Attributes attrs = null;

        int next = i + 1;
        boolean printXmlns;
        // xmlns="" may be needed only when the element is unprefixed, or when the inclusive list
        // names the default namespace.
        if (prefixList != null && prefixList.contains("#default"))
            printXmlns = true;
        else
            printXmlns = (node.getPrefix() == null);

        if (next < nodeVector.size() && !(nodeVector.elementAt(next) instanceof Node)) {
            attrs = (C14nUtil.Attributes)nodeVector.elementAt(next);
            String prefix;
            if (!attrs.contains("xmlns")) {
                Node parent = node.getParentNode();
                // xmlns="" is written when the element's own group has no xmlns, the element's
                // parent is not the document, and the nearest open ancestor's group has xmlns. For
                // example, a child whose xmlns="" was dropped at the empty-value check, under a
                // parent whose group had xmlns="urn:x", gets xmlns="".
                if (printXmlns && parent.getNodeType() != Node.DOCUMENT_NODE) {
                    if (ancestorAttrs != null && ancestorAttrs.contains("xmlns")) {
                        wr.write (" xmlns=\"\"");
                    }
                }
            }
            prefix = node.getPrefix();
            if (prefix == null)
                prefix = "";
            attrs.serialize(stack, prefixList, prefix, wr);
            // The group has been consumed, so the main loop must not write it again.
            nodeVector.setElementAt(null, next);
        }
        else {
            Node parent = node.getParentNode();
            if (printXmlns && parent.getNodeType() != Node.DOCUMENT_NODE) {
                if (ancestorAttrs != null && ancestorAttrs.contains("xmlns")) {
                    wr.write (" xmlns=\"\"");
                }
            }
        }

        // The element's DOM attributes are filtered in serializeAttributes against the group that
        // was just written.
        NamedNodeMap att = node.getAttributes();
        if (att.getLength() > 0)
            serializeAttributes (node, attrs, att, wr);
        wr.write(">");

        // This is pushed even when attrs is null; readers of the stack already handle a null top.
        stack.push(attrs);

        // Relies on document order: entries are taken while they are descendants of this element,
        // skipping null slots, and the first entry that is not a descendant ends the element.
        while (next < nodeVector.size()) {
            if (nodeVector.elementAt(next) == null) {
                next++;
                continue;
            }
            if (!C14nUtil.isAncestor(nodeVector.elementAt(next), node))
                break;
            serializeSubset(stack, prefixList, nodeVector, next, withComments, wr);
            nodeVector.setElementAt(null, next++);
        }
        // Popped before the end tag, so later siblings see their own parent's group on top of the
        // stack.
        stack.pop();
        wr.write("</");
        wr.write(node.getNodeName());
        wr.write(">");
    }

    public static final void serializeNode(List prefixList, Node node, Node exceptedNode, boolean comments, java.io.Writer wr)
        throws java.io.IOException, XMLSignatureException {
        // Declarations in scope at the parent are the starting state; rendered starts as null, so
        // the top element renders every declaration it needs.
        Node parent = node.getParentNode();
        Map initialDecls = TransformUtil.initializeDecls(parent);
        serializeNode (prefixList, node, exceptedNode, comments, initialDecls, null, wr);
        wr.flush();
    }

    /**
     * decls holds the declarations in scope from ancestors, and rendered holds those already
     * written by ancestors (null at the top). rendering is this element's copy-on-write map. It is
     * empty when rendered is null, otherwise it stays null until the first output and then becomes
     * a copy of rendered. Children receive rendering when it is set, otherwise rendered.
     */
    private static final void serializeElement(
        List prefixList, Node node, Node exceptedNode,
        boolean comments, Map decls, Map rendered, java.io.Writer wr) throws java.io.IOException, XMLSignatureException {

        // currentDecls is what children inherit as their decls.
        Map currentDecls = TransformUtil.putDecls(decls, node);
        HashMap rendering = (rendered == null) ? new HashMap() : null;

        // Print out the element's qname.
        String name = node.getNodeName();
        wr.write ("<");
        wr.write (name);

        String prefix = node.getPrefix();

        // Namespace Axis
        NamedNodeMap attrs = node.getAttributes();
        int nattrs = attrs.getLength();
        // Elements never need to be surrounded by the +/- sets.  However, propagate the
        // +/- sets to the children.
        if (nattrs == 0 && rendered != null && node.getParentNode() != null) {
            String parentPrefix = node.getParentNode().getPrefix();
            if (((parentPrefix == null) && (prefix == null)) ||
                ((parentPrefix != null) && (prefix != null) && parentPrefix.equals(prefix))) {
                // No attributes and the prefix matches the parent.
                wr.write (">");
                Node child = node.getFirstChild();
                while (child != null) {
                    serializeNode(prefixList, child, exceptedNode, comments, currentDecls, (rendering == null) ? rendered : rendering, wr);
                    child = child.getNextSibling();
                }
                wr.write ("</");
                wr.write (name);
                wr.write (">");
                return;
            }
        }

        // "Output an xmlns attribute to declare the default namespace if the element's parent
        // in the node-set has a default namespace and
        //         1) the element is in the node-set and it does not have a default namespace node in the node-set
        //         2) the element is not in the node-set."
        //
        // Since a default namespace is never inhereted, it can be re-rendered without regard
        // to +/- sets.

        if ((prefixList != null && prefixList.contains("#default")) || prefix == null) {
            // This undeclares the default namespace when no default is in scope here but an
            // ancestor rendered a non-empty one; recording "" stops descendants from repeating it.
            if (!currentDecls.containsKey("xmlns") && rendered != null && rendered.containsKey("xmlns") && !rendered.get("xmlns").equals("")) {
                wr.write (" xmlns=\"\"");
                if (rendering == null) {
                    rendering = (rendered == null) ? new HashMap() : new HashMap(rendered);
                }
                rendering.put("xmlns", "");
            }
        }
        // Render the ns definitions
        String min;

        // Each pass picks the lexicographically smallest key whose value was not already rendered
        // and that is either in the inclusive list or visibly used. It writes that key and records
        // it in rendering, so the next pass skips it and the loop ends once nothing qualifies.
        // "xmlns" sorts before "xmlns:a", so the default declaration comes first.
        do {
            min = null;
            Iterator iter = currentDecls.keySet().iterator();
            while (iter.hasNext()) {
                String key = (String)iter.next();
                // already visible?
                boolean inPrefixList = false;
                // rendering is null only while rendered is non-null, so this dereference cannot
                // see a null map.
                if (rendering == null &&
                    rendered.containsKey(key) && rendered.get(key).equals(currentDecls.get(key))) {
                    // If it was rendered by the parent, then it
                    // is visible in the prefix of the parent
                    // or already rendered by a sibling.
                    continue;
                }
                if (rendering != null &&
                    rendering.containsKey(key) && rendering.get(key).equals(currentDecls.get(key))) {
                    continue;
                }

                // Is this a member of the inclusive prefix list?
                if (prefixList != null) {
                    // Keys are mapped to prefix-list entries: "xmlns" becomes "#default", and
                    // "xmlns:ds" loses its six-character "xmlns:" to become "ds".
                    if (key.equals("xmlns")) {
                        prefix = "#default";
                    }
                    else {
                        prefix = key.substring(6);
                    }
                    inPrefixList = prefixList.contains(prefix);
                }
                if (inPrefixList || isVisiblyUtilized(key, node)) {
                    if (min == null) {
                        min = key;
                    } else if (min.compareTo(key) > 0) {
                        min = key;
                    }
                }
            }
            if (min != null) {
                String v = (String)currentDecls.get(min);
                C14nUtil.serializeAttribute(min, v, wr, true);
                if (rendering == null) {
                    rendering = (rendered == null) ? new HashMap() : new HashMap(rendered);
                }
                rendering.put(min, v);
            }
        } while (min != null);

        // Attribute Axis
        Node []array = new Node[nattrs];
        int n = 0;
        for (int i = 0 ; i < nattrs; i++) {
            Node a = attrs.item (i);
            name = a.getNodeName();
            if (!name.equals("xmlns") && !name.startsWith("xmlns:")) {
                array[n++] = a;
            }
        }
        // BubbleSort
        if (n > 1)
            C14nUtil.bubbleSortNodeArray(array, n - 1);

        for (int i = 0 ; i < n; i++) {
            C14nUtil.serializeAttribute(array[i], wr, false);
        }

        wr.write (">");
        Node child = node.getFirstChild();
        while (child != null) {
            serializeNode(prefixList, child, exceptedNode, comments, currentDecls, (rendering == null) ? rendered : rendering, wr);
            child = child.getNextSibling();
        }
        wr.write ("</");
        // name was reused inside the attribute loop, so the end tag reads the element name again.
        wr.write (node.getNodeName());
        wr.write (">");
    }

    private static final void serializeNode(
        List prefixList, Node node, Node exceptedNode,
        boolean comments, Map decls, Map rendered, java.io.Writer wr) throws java.io.IOException, XMLSignatureException {

        // Returning before the dispatch skips the excepted node together with its whole subtree.
        if (exceptedNode == node)
            // ignore the excepted node
            return;

        switch (node.getNodeType()) {
        case Node.ELEMENT_NODE:
            serializeElement(prefixList, node, exceptedNode, comments, decls, rendered, wr);
            break;
        case Node.ATTRIBUTE_NODE:
        case Node.ENTITY_NODE:
        case Node.DOCUMENT_FRAGMENT_NODE:
        case Node.NOTATION_NODE:
            // These node types cannot occur as children in a DOM tree walk, so meeting one is
            // treated as an internal error.
            throw new RuntimeException ("Internal Error: Invalid Node Type: " + node.getNodeType());
        case Node.TEXT_NODE:
        case Node.CDATA_SECTION_NODE:
            C14nUtil.serializeText(node.getNodeValue(), wr);
            break;
        case Node.ENTITY_REFERENCE_NODE:
        case Node.DOCUMENT_NODE:
            // Entity references and documents write nothing themselves; their children are written
            // with the same declaration maps.
            Node child = node.getFirstChild();
            while (child != null) {
                serializeNode(prefixList, child, exceptedNode, comments, decls, rendered, wr);
                child = child.getNextSibling();
            }
            break;
        case Node.PROCESSING_INSTRUCTION_NODE:
            C14nUtil.serializePI(node, wr);
            break;
        case Node.COMMENT_NODE:
            if(!comments) {
                break;
            }
            C14nUtil.serializeComment(node, wr);
            break;
        // Other node types, such as a document type node, produce no output.
        default:
            break;
        }
    }

    /**
     * Filters the element's DOM attributes in this order: an xmlns equal to the XML-DSig namespace
     * is always kept; names that are "xml" or start with "xml:" are dropped; names the group has
     * already rendered are dropped. Next comes the nearest-ancestor check, and for names no
     * ancestor declares, the default, xml and unused prefixed declarations are dropped. Whatever
     * survives is sorted and written.
     */
    static void serializeAttributes(Node node, C14nUtil.Attributes attrs, NamedNodeMap attributes, java.io.Writer wr)
        throws java.io.IOException, XMLSignatureException {

        int numAttributes = attributes.getLength();
        Node []array = new Node[numAttributes];

        int n = 0;
        for (int j = 0 ; j < numAttributes; j++ ) {
            Node a = attributes.item (j);

            String name = a.getNodeName();
            String value = a.getNodeValue();

            // The XML-DSig default namespace declaration is always kept.
            if (name.equals("xmlns") && value.equals("http://www.w3.org/2000/09/xmldsig#")) {
                array[n++] = a;
                continue;
            }

            if (name.equals("xml") || name.startsWith("xml:")) {
               continue;
            }

            // Skip attributes already rendered.
            if (attrs != null && attrs.rendered(name))
                continue;

            // Skip if the nearest ancestor declaring this name has the same value.
            Node parentNode = node.getParentNode();
            boolean ignore = false;
            // Walks up until the first ancestor whose collected table contains the name; only that
            // ancestor's value is compared, and parentNode ends as null when no ancestor has the
            // name.
            while (parentNode != null) {
                Hashtable nsTable = C14nUtil.collectNamespaceNodesInAncestors(parentNode, false);
                if (nsTable.containsKey(name)) {
                    Attr av = (Attr)nsTable.get(name);
                    if (av.getValue().equals(value)) {
                        ignore = true;
                    }
                    break; // check only nearest.
                }
                parentNode = parentNode.getParentNode();
            }
            if (ignore) {
                continue;
            }

            // No ancestor declares it: skip the default and xml namespace declarations,
            // and prefixed declarations that are not visibly utilized.
            if (parentNode == null) {
                // An ordinary attribute such as "id" also reaches this point, but it passes,
                // because these checks only match namespace declarations.
                if (name.equals("xmlns") && (value.isEmpty() || value.equals("http://www.w3.org/2000/xmlns/"))) {
                    continue;
                }
                if (name.equals("xmlns:xml") && value.equals("http://www.w3.org/XML/1998/namespace")) {
                    continue;
                }
                if (name.startsWith("xmlns:") && !isVisiblyUtilized(name, node)) {
                    continue;
                }
            }
            array[n++] = a;
        }
        // BubbleSort.
        C14nUtil.bubbleSortNodeArray(array, n - 1);
        for (int k = 0; k < n; k++) {
            C14nUtil.serializeAttribute(array[k], wr, false);
        }
    }

    /**
     * "xmlns" counts as used when the element has no prefix; "xmlns:p" counts when the element or
     * any of its attributes has prefix p or a name starting with "p:". Any other key returns
     * false. For example, "xmlns:ds" is used by element ds:Signature, and also by Signature when
     * it has a ds:Id attribute.
     */
    static final boolean isVisiblyUtilized(String key, Node el) {
        if (key.equals("xmlns")) { // default namespace
            return (el.getPrefix() == null);
        } else if (key.startsWith("xmlns:")) { // namespace declaration
            String prefix = key.substring(6);
            // A prefix counts as used when it is the element's prefix, an attribute's prefix, or
            // the element or attribute name starts with it and a colon.
            if (prefix.equals(el.getPrefix()) || el.getNodeName().indexOf(prefix + ":") == 0) {
                return true;
            }
            NamedNodeMap map = el.getAttributes();
            int len = map.getLength();
            for (int i=0; i < len; i++) {
                if (prefix.equals(map.item(i).getPrefix()) || map.item(i).getNodeName().indexOf(prefix + ":") == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (!(o instanceof CanonicalizationMethod)) {
            return false;
        }
        CanonicalizationMethod ocm = (CanonicalizationMethod)o;

        boolean algorithmEqual = getAlgorithm().equals(ocm.getAlgorithm());
        // Parameters are compared by DOMUtil.paramsEqual, so two methods with the same algorithm
        // but different prefix lists are unequal.
        boolean paramsEqual = DOMUtil.paramsEqual(getParameterSpec(), ocm.getParameterSpec());

        return (algorithmEqual && paramsEqual);
    }

    @Override
    public int hashCode() {
        int result = 17;

        result = 31 * result + getAlgorithm().hashCode();

        // The cast holds because init only stores an ExcC14NParameterSpec; without a spec, only
        // the algorithm contributes to the hash.
        AlgorithmParameterSpec spec = getParameterSpec();
        if (spec != null) {
            result = 31 * result + ((ExcC14NParameterSpec)spec).getPrefixList().hashCode();
        }
        return result;
    }

}
