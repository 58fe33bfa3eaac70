package com.ibm.xml.crypto.dsig.dom.transform;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Inclusive Canonical XML. Only the part that the node-set path of exclusive canonicalization
 * shares is here: the writing of the nodes other than elements.
 */
public class C14nTransformer {

    /**
     * Writes a text, CDATA or PI node, or a comment when comments is set; decls, exceptedNode
     * and subset serve the element path, which is not here.
     */
    public static void serializeNode(Map decls, Node node, Node exceptedNode, boolean comments, boolean subset, Writer wr)
        throws IOException {
        switch (node.getNodeType()) {
        case Node.TEXT_NODE:
        // Canonical form has no CDATA sections, so their content is escaped as text:
        // <![CDATA[<&]]> becomes &lt;&amp;.
        case Node.CDATA_SECTION_NODE:
            C14nUtil.serializeText(node.getNodeValue(), wr);
            break;
        case Node.PROCESSING_INSTRUCTION_NODE:
            C14nUtil.serializePI(node, wr);
            break;
        case Node.COMMENT_NODE:
            // A comment left out writes nothing at all, not even its line break outside the
            // document element.
            if (comments)
                C14nUtil.serializeComment(node, wr);
            break;
        // Elements, attributes and other node types write nothing here.
        default:
            break;
        }
    }
}
