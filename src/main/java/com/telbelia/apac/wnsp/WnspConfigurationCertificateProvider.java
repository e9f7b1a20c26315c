/*
 * Supplies one X509 certificate; implementations decide where it comes from.
 */
package com.telbelia.apac.wnsp;

import java.security.cert.X509Certificate;

public interface WnspConfigurationCertificateProvider {

    /**
     * Configuration certificate.
     */
    X509Certificate getCertificate();
}
