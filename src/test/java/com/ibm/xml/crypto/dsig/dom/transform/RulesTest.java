/*
 * Tests the rules the canonicalizer's results rest on: escaping and ordering of text, attributes,
 * PIs and comments; scoping of the default namespace; the node-set forms of input; prefix matching
 * and checking; and hash codes.
 */
package com.ibm.xml.crypto.dsig.dom.transform;

import static com.ibm.xml.crypto.dsig.dom.transform.ExcC14nTransformerTest.EC;
import static com.ibm.xml.crypto.dsig.dom.transform.ExcC14nTransformerTest.c14n;
import static com.ibm.xml.crypto.dsig.dom.transform.ExcC14nTransformerTest.canonicalize;
import static com.ibm.xml.crypto.dsig.dom.transform.ExcC14nTransformerTest.nodeSetWithout;
import static com.ibm.xml.crypto.dsig.dom.transform.ExcC14nTransformerTest.parse;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidAlgorithmParameterException;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.spec.ExcC14NParameterSpec;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The rules that the jobs rest on: output escaping and order, namespace scope, node-set input.
 */
class RulesTest {

    @Test
    void textAttributesPIsAndCommentsAreWrittenInCanonicalForm() throws Exception {
        String xml = "<?pi-a?>\n<r b:x=\"&#9;&quot;&lt;&#xD;&#10;>\" xmlns:b=\"urn:b\" a=\"1\">&#xD;&gt;<![CDATA[<&]]><?p d?></r>\n<!--after-->";
        // In attribute values tab, quote, < , CR and LF become references and > stays; in text CR
        // and > become references; CDATA turns into escaped text; xmlns:b sorts first, then
        // unprefixed a, then b:x.
        assertEquals("<?pi-a?>\n<r xmlns:b=\"urn:b\" a=\"1\" b:x=\"&#x9;&quot;&lt;&#xD;&#xA;>\">&#xD;&gt;&lt;&amp;<?p d?></r>\n<!--after-->",
            canonicalize(c14n(CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS), xml));
    }

    @Test
    void emptyDefaultNamespaceTakesDefaultOutOfScope() throws Exception {
        Document doc = parse("<a xmlns=\"urn:d\"><b xmlns=\"\"><c xmlns=\"urn:d\"/><e/></b></a>");
        String expected = "<a xmlns=\"urn:d\"><b xmlns=\"\"><c xmlns=\"urn:d\"></c><e></e></b></a>";
        // b takes the default out of scope with xmlns="", c declares it again, and e, which has
        // none in scope, writes nothing; the tree and plain node-set forms must agree.
        assertEquals(expected, canonicalize(c14n(EC), new TreeNodeSetData(doc, null, false)));
        assertEquals(expected, canonicalize(c14n(EC), nodeSetWithout(doc, null)));
        Node e = doc.getDocumentElement().getFirstChild().getLastChild();
        // Canonicalized alone, e has no default in scope, so nothing is declared.
        assertEquals("<e></e>", canonicalize(c14n(EC), new TreeNodeSetData(e, null, false)));
    }

    @Test
    void treeNodeSetIteratesWithoutOmittedSubtreeAndComments() throws Exception {
        Document doc = parse("<r><!--c--><x/><Signature><y/></Signature></r>");
        TreeNodeSetData tree = new TreeNodeSetData(doc, doc.getElementsByTagName("Signature").item(0), false);
        NodeSetData nodeSet = () -> tree.iterator();
        // Even the WithComments method shows no comment, because this iterator never yields one,
        // and the Signature subtree is left out too.
        assertEquals("<r><x></x></r>", canonicalize(c14n(CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS), nodeSet));
    }

    @Test
    void dataOtherThanOctetsOrNodeSetIsRefused() {
        // Data that is neither octets nor a node-set gives TransformException.
        assertThrows(TransformException.class, () -> c14n(EC).transform(new Data() { }, null));
    }

    @Test
    void prefixIsUsedOnlyWhenANameStartsWithItAndAColon() throws Exception {
        String xml = "<soap:Envelope xmlns:soap=\"urn:soap\" xmlns:s=\"urn:s\" xmlns:x=\"urn:x\"/>";
        String expected = "<soap:Envelope xmlns:soap=\"urn:soap\"></soap:Envelope>";
        // s and x are leading parts of "soap" but not followed by a colon, so only xmlns:soap is
        // used and rendered.
        assertEquals(expected, canonicalize(c14n(EC), xml));
        assertEquals(expected, canonicalize(c14n(EC), nodeSetWithout(parse(xml), null)));
    }

    @Test
    void inclusivePrefixesMustBeNCNames() throws Exception {
        // "1bad" starts with a digit and "a:b" holds a colon; one bad entry is enough for the
        // whole list to be refused.
        for (List bad : List.of(List.of("ok", "1bad"), List.of("a:b"))) {
            assertThrows(InvalidAlgorithmParameterException.class, () -> c14n(EC).init(new ExcC14NParameterSpec(bad)), bad.toString());
        }
        // Underscore, dot and hyphen are allowed after the first character, and #default is
        // accepted as it is.
        assertDoesNotThrow(() -> c14n(EC, "ds", "xenc", "_a.b-c", "#default"));
    }

    @Test
    void equalMethodsHaveEqualHashCodes() throws Exception {
        // Two methods that compare equal must also give the same hash code.
        assertEquals(c14n(EC, "p").hashCode(), c14n(EC, "p").hashCode());
    }
}
