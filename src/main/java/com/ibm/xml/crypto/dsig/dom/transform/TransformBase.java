/*
 * Base for the DOM transform services: it holds the parameter spec, reports no optional features
 * and turns input Data into a node-set. The stream form of transform runs the two-argument
 * transform, which a subclass supplies, and copies its octets to the stream.
 */
package com.ibm.xml.crypto.dsig.dom.transform;

import java.io.IOException;
import java.io.OutputStream;
import java.security.spec.AlgorithmParameterSpec;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public abstract class TransformBase extends TransformService {

    protected TransformParameterSpec spec = null;

    @Override
    public AlgorithmParameterSpec getParameterSpec() {
        return spec;
    }

    @Override
    public boolean isFeatureSupported(String feature) {
        // A null name is refused with NullPointerException; every other name gives false.
        if (feature == null)
            throw new NullPointerException();
        return false;
    }

    @Override
    public Data transform(Data data, XMLCryptoContext xcontext, OutputStream os) throws TransformException {
        // The result is cast to OctetStreamData, so the two-argument transform must return octets
        // here; any other Data fails with ClassCastException.
        Data result = transform(data, xcontext);
        try {
            ((OctetStreamData)result).getOctetStream().transferTo(os);
        } catch (IOException e) {
            throw new TransformException(e);
        }
        // The octets went to os, so there is no Data left to return.
        return null;
    }

    /**
     * A NodeSetData as it is; octets are parsed into the node-set of the whole document, comments
     * included, as XML-DSig defines for a canonicalization of octets.
     */
    protected NodeSetData toNodeSet(Data data, XMLCryptoContext xcontext) throws Exception {
        if (data instanceof NodeSetData)
            return (NodeSetData)data;
        if (!(data instanceof OctetStreamData))
            throw new TransformException("Unsupported Data: " + data.getClass().getName());
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness gives nodes the namespace URI and local name that the canonical
        // attribute order compares.
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(((OctetStreamData)data).getOctetStream());
        // The whole document, nothing omitted, comments kept;
        // octetsAreCanonicalizedWithAndWithoutComments still expects the plain method to leave
        // them out of the output.
        return new TreeNodeSetData(doc, null, true);
    }
}
