/*
 * Wraps an X.509 certificate as a string-keyed map whose single entry, set in the constructor,
 * holds the certificate issuer's X.500 name under a key decoded once at class load. The
 * certificate itself stays reachable through a field.
 */
package com.apptimize;

import java.security.cert.X509Certificate;
import java.util.HashMap;

final class CertificateIssuerMap extends HashMap<String, Object> {
    private final static String issuerKey = decode("");

    final X509Certificate certificate;

    CertificateIssuerMap(final X509Certificate cert) {
        this.certificate = cert;
        // getName() with no argument gives the RFC 2253 string form of the issuer; a null
        // certificate throws NullPointerException here.
        put(issuerKey, cert.getIssuerX500Principal().getName());
    }

    // XOR-decodes a stored string with a repeating five-value key.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 91;
                    break;
                case 1:
                    key = 7;
                    break;
                case 2:
                    key = 54;
                    break;
                case 3:
                    key = 97;
                    break;
                default:
                    key = 76;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // XOR with the same key twice restores the input, so one routine serves both directions;
        // intern() makes equal results share one instance.
        return new String(chars).intern();
    }
}
