package com.ibm.xml.crypto.dsig;

/**
 * Marker for the signature classes; the exclusive canonicalizer implements it but uses no member.
 */
public interface Constants {
}
