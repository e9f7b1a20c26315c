/*
 * Supplies an InputStream on demand; opening it may throw IOException.
 */
package com.telbelia.apac.wnsp.common;

import java.io.IOException;
import java.io.InputStream;

public interface CertificateAuthorityProvider {

    InputStream getInputStream() throws IOException;

}
