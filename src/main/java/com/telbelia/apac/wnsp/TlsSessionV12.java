/*
 * Client-side secure session built on SHA-512: the constructor draws a 32-byte client random,
 * setPublicKey a 128-byte pre-master secret that getPreMasterSecretEncrypted wraps under the
 * server's RSA key. setServerRandom feeds these through a single SHA-512 chain into a 48-byte
 * master secret and then a 224-byte key block that fills the MAC secrets, keys and IVs. encrypt
 * and decrypt put a 64-byte MAC in front of AES-CBC data, so setPublicKey must run before
 * setServerRandom, and both before either of those calls.
 */
package com.telbelia.apac.wnsp;

import com.telbelia.apac.wnsp.common.Conversions;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TlsSessionV12 implements TlsSession {

    private static final Logger LOGGER = LoggerFactory.getLogger(TlsSessionV12.class);

    private final SecureRandom randomGenerator;
    /**
     * Drawn in the constructor; it goes into both prf seeds and is exposed by getClientRandom.
     */
    private byte[] clientRandom = new byte[32];
    private byte[] serverRandom = new byte[32];
    private byte[] masterSecret = new byte[48];
    private byte[] preMasterSecret;

    private RSAPublicKey publicKey;

    /**
     * Sizes sum to 64+64+32+32+16+16 = 224 bytes of key block, sliced in this order; the 64-byte
     * MAC secrets match the SHA-512 digest length that decrypt uses to split the MAC from the
     * data.
     */
    private byte[] clientWriteMac = new byte[64];
    private byte[] serverWriteMac = new byte[64];
    private byte[] clientWriteKey = new byte[32];
    private byte[] serverWriteKey = new byte[32];
    private byte[] clientWriteIv = new byte[16];
    private byte[] serverWriteIv = new byte[16];

    public TlsSessionV12() {
        randomGenerator = new SecureRandom();
        randomGenerator.nextBytes(clientRandom);
    }

    @Override
    public TLS_VERSION getTlsVersion() {
        return TLS_VERSION.V_1_2;
    }

    /**
     * Copies the whole secret, then builds a chain of SHA-512 digests: each block hashes secret,
     * running value and seed (label bytes then seed), and the running value advances to the hash
     * of secret and its old self. The output is that stream cut to returnData.length.
     */
    @Override
    public void prf(byte[] returnData, byte[] secret, String label, byte[] seed) {
        try {
            MessageDigest messageDigest = getSHA();
            byte[] labelBytes = label.getBytes();
            byte[] S = new byte[secret.length];

            for (int i = 0; i < secret.length; i++) {
                S[i] = secret[i];
            }

            byte[] workSeed = Utils.concatArray(labelBytes, seed);
            // Rounds up to 64-byte blocks: the 224-byte key block needs 4 blocks (256 bytes, last
            // 32 dropped); the 48-byte master secret needs 1.
            final int shaLen = (returnData.length / 64) + (((returnData.length % 64) == 0) ? 0 : 1);

            byte[] shaArr = new byte[shaLen * 64];

            byte[] a1Hash = messageDigest.digest(Utils.concatArray(S, workSeed));

            for (int i = 0; i < shaLen; i++) {
                byte[] digest = messageDigest.digest(Utils.concatArray(S, a1Hash, workSeed));
                System.arraycopy(digest, 0, shaArr, i * 64, digest.length);
                a1Hash = messageDigest.digest(Utils.concatArray(S, a1Hash));
            }

            for (int i = 0; i < returnData.length; i++) {
                returnData[i] = shaArr[i];
            }

        } catch (NoSuchAlgorithmException ex) {
            throw new Error("Should never happen", ex);
        }
    }

    @Override
    public MessageDigest getSHA() throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-512");
    }

    @Override
    public byte[] getClientRandom() {
        return clientRandom;
    }

    @Override
    public void setServerRandom(String serverRandomEncodingString) {
        this.serverRandom = Conversions.hexString2bytes(serverRandomEncodingString);

        // The master secret seed is client random then server random; key expansion below uses
        // server then client.
        prf(masterSecret, preMasterSecret, "master secret", Utils.concatArray(clientRandom, serverRandom));

        byte[] tmpArr = new byte[clientWriteMac.length + serverWriteMac.length + clientWriteKey.length + serverWriteKey.length + clientWriteIv.length + serverWriteIv.length];
        prf(tmpArr, masterSecret, "key expansion", Utils.concatArray(serverRandom, clientRandom));

        // Slices: 0-63 client MAC, 64-127 server MAC, 128-159 client key, 160-191 server key,
        // 192-207 client IV, 208-223 server IV.
        System.arraycopy(tmpArr, 0, clientWriteMac, 0, clientWriteMac.length);
        System.arraycopy(tmpArr, clientWriteMac.length, serverWriteMac, 0, serverWriteMac.length);
        System.arraycopy(tmpArr, clientWriteMac.length + serverWriteMac.length, clientWriteKey, 0, clientWriteKey.length);
        System.arraycopy(tmpArr, clientWriteMac.length + serverWriteMac.length + clientWriteKey.length, serverWriteKey, 0, serverWriteKey.length);
        System.arraycopy(tmpArr, clientWriteMac.length + serverWriteMac.length + clientWriteKey.length + serverWriteKey.length, clientWriteIv, 0,
                clientWriteIv.length);
        System.arraycopy(tmpArr,
                clientWriteMac.length + serverWriteMac.length + clientWriteKey.length + serverWriteKey.length + clientWriteIv.length, serverWriteIv, 0,
                serverWriteIv.length);
    }

    @Override
    public byte[] getPreMasterSecretEncrypted() {
        if (preMasterSecret == null) {
            // Placeholder of 256 zero bytes while setPublicKey has not run.
            return new byte[256];
        }
        try {
            // Plain "RSA" leaves mode and padding to the provider's default; the output length
            // equals the key modulus size, e.g. 256 bytes for a 2048-bit key. All checked failures
            // become RuntimeException.
            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] cipherData = cipher.doFinal(preMasterSecret);
            LOGGER.debug("Pre master secret after encryption " + Conversions
                    .byte2hexString(cipherData));
            return cipherData;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setPublicKey(RSAPublicKey key) {
        this.publicKey = key;
        // Fresh 128-byte secret on each call; it must come before setServerRandom, which derives
        // every key from it.
        this.preMasterSecret = new byte[128];
        randomGenerator.nextBytes(preMasterSecret);
    }

    @Override
    public String getPreMasterSecretEncryptedAndEncoded() {
        // Base64 text of the encrypted secret, or of the 256-byte placeholder before setPublicKey.
        return Base64.getEncoder().encodeToString(getPreMasterSecretEncrypted()).trim();
    }

    @Override
    public byte[] encrypt(final byte[] data) throws GeneralSecurityException {
        //encrypt
        MessageDigest sha = getSHA();
        // MAC input: client MAC secret, data length as two bytes low first (300 gives 0x2C, 0x01),
        // then the data.
        byte[] tmp = new byte[clientWriteMac.length + 2 + data.length];
        System.arraycopy(clientWriteMac, 0, tmp, 0, clientWriteMac.length);
        tmp[clientWriteMac.length] = (byte) (data.length % 256);
        tmp[clientWriteMac.length + 1] = (byte) (data.length / 256);
        System.arraycopy(data, 0, tmp, clientWriteMac.length + 2, data.length);
        byte[] mac = sha.digest(tmp);
        // The 64-byte MAC leads the plaintext, so 10 data bytes become 74 bytes and then 80 bytes
        // of AES-CBC ciphertext.
        return aesEncrypt(Utils.concatArray(mac, data), clientWriteIv, clientWriteKey);
    }

    @Override
    public byte[] decrypt(final byte[] dataEnc) throws GeneralSecurityException {
        byte[] dd = aesDecrypt(dataEnc, serverWriteIv, serverWriteKey);
        MessageDigest sha = getSHA();
        byte[] oldSha1 = new byte[serverWriteMac.length];
        // The received MAC is the first 64 decrypted bytes; fewer than 64 bytes makes this size
        // negative and throws NegativeArraySizeException.
        byte[] decodedData = new byte[dd.length - serverWriteMac.length];
        System.arraycopy(dd, 0, oldSha1, 0, serverWriteMac.length);
        System.arraycopy(dd, serverWriteMac.length, decodedData, 0, decodedData.length);

        //compute new MAC
        byte[] tmp = new byte[serverWriteMac.length + 2 + decodedData.length];
        System.arraycopy(serverWriteMac, 0, tmp, 0, serverWriteMac.length);
        tmp[serverWriteMac.length] = (byte) ((decodedData.length) % 256);
        tmp[serverWriteMac.length + 1] = (byte) ((decodedData.length) / 256);
        System.arraycopy(decodedData, 0, tmp, serverWriteMac.length + 2, decodedData.length);
        byte[] mac = sha.digest(tmp);

        // Any differing byte throws; a full match returns the data without its MAC.
        for (int i = 0; i < mac.length; i++) {
            if (mac[i] != oldSha1[i]) {
                throw new GeneralSecurityException("MAC error!");
            }
        }

        return decodedData;
    }

    private byte[] aesEncrypt(final byte[] data, byte[] iv, byte[] key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    private byte[] aesDecrypt(final byte[] data, byte[] iv, byte[] key) throws GeneralSecurityException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            IvParameterSpec initVector = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, initVector);
            return cipher.doFinal(data);
        } catch (InvalidKeyException e) {
            // Adds the key size in bits (256 for the keys here) and the JVM's AES maximum to the
            // exception.
            throw new InvalidKeyException(
                    "Key len: " + (key.length * 8) + ", max key size: " + Cipher.getMaxAllowedKeyLength("AES") + ". Is JCE Unlimited Strength Policy " +
                            "Installed? (java home: " + System.getProperties().getProperty("java.home") + ")", e);
        }
    }

}
