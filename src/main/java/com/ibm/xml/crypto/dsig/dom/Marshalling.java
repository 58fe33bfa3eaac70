package com.ibm.xml.crypto.dsig.dom;

import javax.xml.XMLConstants;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Marshalling {

    /**
     * Creates an element in namespace with the prefix that the context maps it to, or none;
     * declareNamespace puts the matching xmlns attribute on it.
     */
    public static Element createElement(DOMCryptoContext context, Document factory, String namespace, String localName, boolean declareNamespace) {
        // With null as the default, an unmapped namespace gives a null prefix.
        String prefix = context.getNamespacePrefix(namespace, null);
        // An empty prefix is treated like none: the name is unprefixed and the declaration is a
        // plain xmlns.
        boolean prefixed = prefix != null && prefix.length() > 0;
        Element el = factory.createElementNS(namespace, prefixed ? prefix + ":" + localName : localName);
        if (declareNamespace) {
            el.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, prefixed ? "xmlns:" + prefix : "xmlns", namespace);
        }
        return el;
    }
}
