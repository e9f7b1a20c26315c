/*
 * Builds ApacTrustManager from one certificate of a PKCS12 truststore resource. A server chain
 * signed under that certificate must pass, with or without its upper certificates. A manager built
 * on a different certificate must reject the same chain with CertificateException.
 */
package com.telbelia.apac.wnsp.common;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ApacTrustManagerTest {

    /**
     * Reads a PKCS12 file from the root of the test classpath; every resource here is opened with
     * the same fixed password.
     */
    private static KeyStore load(String name) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = ApacTrustManagerTest.class.getResourceAsStream("/" + name)) {
            ks.load(in, "changeit".toCharArray());
        }
        return ks;
    }

    @Test
    void acceptsChainSignedByItsCertificateOnly() throws Exception {
        X509Certificate[] chain = Arrays.stream(load("server.p12").getCertificateChain("server"))
                .toArray(X509Certificate[]::new);
        KeyStore trust = load("truststore.p12");

        ApacTrustManager byCa = new ApacTrustManager((X509Certificate) trust.getCertificate("ca"));
        assertDoesNotThrow(() -> byCa.checkServerTrusted(chain, "RSA"));
        // The leaf certificate alone still passes, so the check does not depend on the rest of the
        // chain being sent.
        assertDoesNotThrow(() -> byCa.checkServerTrusted(new X509Certificate[]{chain[0]}, "RSA"));

        ApacTrustManager byOther = new ApacTrustManager((X509Certificate) trust.getCertificate("other"));
        assertThrows(CertificateException.class, () -> byOther.checkServerTrusted(chain, "RSA"));
    }
}
