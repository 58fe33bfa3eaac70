/*
 * Plain DOM helpers: child and sibling accessors that call straight through to the node, and a
 * comparison of parameter specs.
 */
package com.ibm.xml.crypto.dsig.dom;

import java.security.spec.AlgorithmParameterSpec;

import javax.xml.crypto.dsig.spec.ExcC14NParameterSpec;

import org.w3c.dom.Node;

public class DOMUtil {

    public static Node getFirstChild2(Node node) {
        return node.getFirstChild();
    }

    public static Node getNextSibling2(Node node) {
        return node.getNextSibling();
    }

    // ExcC14NParameterSpec does not override equals, so its prefix lists are compared.
    public static boolean paramsEqual(AlgorithmParameterSpec spec1, AlgorithmParameterSpec spec2) {
        if (spec1 instanceof ExcC14NParameterSpec && spec2 instanceof ExcC14NParameterSpec) {
            return ((ExcC14NParameterSpec)spec1).getPrefixList().equals(((ExcC14NParameterSpec)spec2).getPrefixList());
        }
        // Any other pair is equal only when it is the same object, so two nulls match but a null
        // and a spec with an empty prefix list do not.
        return spec1 == spec2;
    }
}
