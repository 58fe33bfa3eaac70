/*
 * Tests the exclusive canonicalizer as a caller reaches it through TransformProvider: from octets,
 * from a subtree with an omitted node, from a caller's node-set, with inclusive prefixes, through
 * parameter marshalling and reading back, and in method equality. c14n, parse, canonicalize and
 * nodeSetWithout are shared with RulesTest, which imports them statically.
 */
package com.ibm.xml.crypto.dsig.dom.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.spec.ExcC14NParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.ibm.xml.crypto.dsig.TransformProvider;

/**
 * The jobs of the exclusive canonicalizer, each run as a caller gets it through TransformProvider.
 */
class ExcC14nTransformerTest {

    static final String EC = CanonicalizationMethod.EXCLUSIVE;
    /**
     * The default namespace is used only by item and name, and prefix p only by order and total;
     * the node-set and #default expectations rest on this split.
     */
    static final String ORDER = "<p:order xmlns:p=\"urn:shop\" xmlns=\"urn:default\"><item sku=\"b7\"><name>Lamp</name></item><p:total>3</p:total></p:order>";

    static TransformService c14n(String algorithm, String... prefixes) throws Exception {
        TransformService ts = TransformService.getInstance(algorithm, "DOM", new TransformProvider());
        // No prefixes gives null parameters, otherwise an ExcC14NParameterSpec listing them in
        // order.
        ts.init(prefixes.length == 0 ? null : new ExcC14NParameterSpec(List.of(prefixes)));
        return ts;
    }

    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace-aware like TransformBase.toNodeSet, so a parsed document and parsed octets
        // give the same result.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    static String canonicalize(TransformService ts, Data data) throws Exception {
        // Uses the two-argument transform and decodes the returned octets as UTF-8.
        return new String(((OctetStreamData)ts.transform(data, null)).getOctetStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    static String canonicalize(TransformService ts, String xml) throws Exception {
        return canonicalize(ts, new OctetStreamData(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
    }

    // A caller's node-set: the document's nodes in document order, less an element and its
    // attribute nodes.
    static NodeSetData nodeSetWithout(Document doc, Node left) {
        List nodes = new ArrayList();
        for (Iterator iter = new TreeNodeSetData(doc, null, true).iterator(); iter.hasNext();) {
            Node n = (Node)iter.next();
            // Drops left and its attribute nodes but keeps its children; with left null every node
            // is kept, since an attribute in the document always has an owner element.
            if (n != left && !(n instanceof Attr && ((Attr)n).getOwnerElement() == left))
                nodes.add(n);
        }
        // As a lambda the set is a plain NodeSetData rather than a TreeNodeSetData.
        return () -> nodes.iterator();
    }

    @Test
    void octetsAreCanonicalizedWithAndWithoutComments() throws Exception {
        String xml = "<?xml version=\"1.0\"?>\n<!-- c -->\n<a:r xmlns:a=\"urn:a\" xmlns:b=\"urn:b\"  z=\"1\" a:y='2'><!-- in --><e/></a:r>";
        // The declaration, the comment before the root and the unused xmlns:b are dropped; z has
        // no namespace, so it sorts before a:y, and the single quotes become double quotes.
        assertEquals("<a:r xmlns:a=\"urn:a\" z=\"1\" a:y=\"2\"><e></e></a:r>", canonicalize(c14n(EC), xml));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The three-argument transform returns null and sends the octets to out instead.
        assertNull(c14n(CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS).transform(
            new OctetStreamData(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))), null, out));
        // The comment before the document element is followed by a line break.
        assertEquals("<!-- c -->\n<a:r xmlns:a=\"urn:a\" z=\"1\" a:y=\"2\"><!-- in --><e></e></a:r>", out.toString(StandardCharsets.UTF_8));
    }

    @Test
    void subtreeRendersInheritedNamespaceAndLeavesOutOmittedNode() throws Exception {
        Document doc = parse("<root xmlns:p=\"urn:p\" xmlns:q=\"urn:q\"><p:a><p:b/><Signature/></p:a></root>");
        Element a = (Element)doc.getDocumentElement().getFirstChild();
        // xmlns:p comes from root and is rendered on p:a because p:a uses it; xmlns:q is unused,
        // and the omitted Signature is absent.
        assertEquals("<p:a xmlns:p=\"urn:p\"><p:b></p:b></p:a>",
            canonicalize(c14n(EC), new TreeNodeSetData(a, a.getLastChild(), false)));
    }

    @Test
    void callersNodeSetIsCanonicalized() throws Exception {
        Document doc = parse(ORDER);
        Node order = doc.getDocumentElement();
        // With item left out, name still uses the default namespace, so the declaration moves onto
        // name; p:order does not use the default and does not render it.
        assertEquals("<p:order xmlns:p=\"urn:shop\"><name xmlns=\"urn:default\">Lamp</name><p:total>3</p:total></p:order>",
            canonicalize(c14n(EC), nodeSetWithout(doc, order.getFirstChild())));
        // With order left out, each top-level output element declares what it uses: item the
        // default, p:total the prefix p.
        assertEquals("<item xmlns=\"urn:default\" sku=\"b7\"><name>Lamp</name></item><p:total xmlns:p=\"urn:shop\">3</p:total>",
            canonicalize(c14n(EC), nodeSetWithout(doc, order)));
        Document sig = parse("<Signature xmlns=\"http://www.w3.org/2000/09/xmldsig#\"><SignedInfo/></Signature>");
        // The XML-DSig default declaration appears exactly once on Signature.
        assertEquals("<Signature xmlns=\"http://www.w3.org/2000/09/xmldsig#\"><SignedInfo></SignedInfo></Signature>",
            canonicalize(c14n(EC), nodeSetWithout(sig, null)));
    }

    @Test
    void inclusivePrefixesAreRenderedThoughUnused() throws Exception {
        // #default forces the unused default declaration onto p:order, sorted before xmlns:p since
        // "xmlns" sorts before "xmlns:".
        assertEquals("<p:order xmlns=\"urn:default\" xmlns:p=\"urn:shop\"><item sku=\"b7\"><name>Lamp</name></item><p:total>3</p:total></p:order>",
            canonicalize(c14n(EC, "#default"), ORDER));
        assertThrows(InvalidAlgorithmParameterException.class,
            () -> c14n(EC).init(new XPathFilterParameterSpec("/")));
    }

    @Test
    void parametersAreMarshalledAndReadBack() throws Exception {
        String ns = "http://www.w3.org/2001/10/xml-exc-c14n#";
        DOMCryptoContext context = new DOMCryptoContext() { };
        context.putNamespacePrefix(ns, "ec");
        Document doc = parse("<m/>");
        Element method = doc.getDocumentElement();
        // Expected: an InclusiveNamespaces child with the prefix the context maps to, its own
        // xmlns:ec declaration, and a space-separated PrefixList.
        c14n(EC, "ds", "#default").marshalParams(new DOMStructure(method), context);
        Element incl = (Element)method.getFirstChild();
        assertEquals("ec:InclusiveNamespaces", incl.getTagName());
        assertEquals(ns, incl.getNamespaceURI());
        assertEquals(ns, incl.getAttribute("xmlns:ec"));
        assertEquals("ds #default", incl.getAttribute("PrefixList"));

        TransformService read = c14n(EC);
        // A comment ahead of InclusiveNamespaces must not stop it being read back.
        method.insertBefore(doc.createComment("c"), incl);
        read.init(new DOMStructure(method), context);
        assertEquals(List.of("ds", "#default"), ((ExcC14NParameterSpec)read.getParameterSpec()).getPrefixList());

        // Refused: non-whitespace text, two InclusiveNamespaces elements, and an element of
        // another name outside the namespace.
        for (String bad : new String[] {"<m>x</m>", "<m><e:I xmlns:e='" + ns + "'/><e:I xmlns:e='" + ns + "'/></m>", "<m><Other/></m>"}) {
            Element m = parse(bad).getDocumentElement();
            assertThrows(InvalidAlgorithmParameterException.class, () -> c14n(EC).init(new DOMStructure(m), context), bad);
        }
    }

    @Test
    void methodsCompareByAlgorithmAndPrefixList() throws Exception {
        CanonicalizationMethod jdk = XMLSignatureFactory.getInstance("DOM").newCanonicalizationMethod(EC, new ExcC14NParameterSpec(List.of("p")));
        // The JDK's own method object with the same algorithm and prefix list compares equal.
        assertTrue(c14n(EC, "p").equals(jdk));
        assertEquals(c14n(EC), c14n(EC));
        assertNotEquals(c14n(EC, "p"), c14n(EC, "q"));
        // Different prefix lists or algorithms make methods unequal.
        assertNotEquals(c14n(EC), c14n(CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS));
    }
}
