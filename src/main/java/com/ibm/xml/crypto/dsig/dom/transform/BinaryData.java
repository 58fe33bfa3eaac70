package com.ibm.xml.crypto.dsig.dom.transform;

import java.io.ByteArrayInputStream;

import javax.xml.crypto.OctetStreamData;

/**
 * The octets that a transform produced.
 */
public class BinaryData extends OctetStreamData {

    public BinaryData(byte[] octets) {
        // ByteArrayInputStream reads the array in place, so later changes to octets show through.
        super(new ByteArrayInputStream(octets));
    }
}
