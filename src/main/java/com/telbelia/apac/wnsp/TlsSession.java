/*
 * Contract for a client-side secure session: it supplies the client random and an RSA-encrypted
 * pre-master secret, derives keys once the server random arrives, then encrypts outgoing and
 * decrypts incoming payloads.
 */
package com.telbelia.apac.wnsp;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;

public interface TlsSession {

    enum TLS_VERSION {V_1_1, V_1_2}

    TLS_VERSION getTlsVersion();

    /**
     * Writes its output into returnData, whose length sets how many bytes are derived.
     */
    void prf(byte[] returnData, byte[] secret, String label, byte[] seed);

    MessageDigest getSHA() throws NoSuchAlgorithmException;

    byte[] getClientRandom();

    void setServerRandom(String serverRandomEncodingString);

    byte[] getPreMasterSecretEncrypted();

    void setPublicKey(RSAPublicKey key);

    byte[] encrypt(final byte[] data) throws GeneralSecurityException;

    byte[] decrypt(final byte[] dataEnc) throws GeneralSecurityException;

    String getPreMasterSecretEncryptedAndEncoded();
}
