package com.ibm.xml.crypto.dsig;

import java.security.Provider;

import javax.xml.crypto.dsig.CanonicalizationMethod;

/**
 * Registers the exclusive canonicalization methods, so that
 * {@code TransformService.getInstance(algorithm, "DOM", new TransformProvider())} finds them.
 */
public class TransformProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public TransformProvider() {
        // The name, version and info are only what the Provider reports; lookup goes by the keys
        // put below.
        super("Security", "1.0", "Exclusive XML Canonicalization TransformServices (DOM)");
        register(CanonicalizationMethod.EXCLUSIVE, "ExcC14nTransformer");
        register(CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS, "ExcC14nWithCommentsTransformer");
    }

    private void register(String algorithm, String className) {
        // getInstance loads the value by class name, so renaming a transformer class means
        // changing it here.
        put("TransformService." + algorithm, "com.ibm.xml.crypto.dsig.dom.transform." + className);
        // getInstance matches the mechanism type against this attribute.
        put("TransformService." + algorithm + " MechanismType", "DOM");
    }
}
