/*
 * X509TrustManager that accepts a server chain when one of its certificates is signed by the
 * configured certificate. Every certificate from that one down to the leaf at index 0 must also be
 * within its validity period and be signed by the certificate above it.
 */
package com.telbelia.apac.wnsp.common;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApacTrustManager implements X509TrustManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApacTrustManager.class);

    private final X509Certificate certificate;

    public ApacTrustManager(X509Certificate certificate) {
        this.certificate = certificate;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // iterate over the chain from its end
        boolean verified = false;
        try {
            // Scanning starts at the last element, so the certificate closest to the root is tried
            // first. Any failure in the signature check or in verifyPath moves on to the next
            // lower index. For [leaf, intermediate, root] where only the intermediate is signed by
            // the configured key, index 1 anchors the path.
            for (int i = chain.length - 1; i >= 0; i--) {
                X509Certificate cert = chain[i];
                try {
                    cert.verify(certificate.getPublicKey());
                    verifyPath(chain, i);
                    verified = true;
                    break;
                } catch (Exception e) {
                    // moving on to check next cert
                }
            }
        } catch (Exception ex) {
            LOGGER.error("Error during server certificate validation", ex);
        }

        if (!verified) {
            LOGGER.error("Server certificate chain not verified");
            throw new CertificateException("Server certificate chain not verified");
        }
    }

    private static void verifyPath(X509Certificate[] chain, int anchored) throws GeneralSecurityException {
        for (int j = anchored; j >= 0; j--) {
            chain[j].checkValidity();
            if (j > 0) {
                chain[j - 1].verify(chain[j].getPublicKey());
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

}
