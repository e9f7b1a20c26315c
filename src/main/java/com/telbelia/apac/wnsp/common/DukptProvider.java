package com.telbelia.apac.wnsp.common;

/**
 * Declares key serial number, PIN block, encryption and MAC operations.
 */
public interface DukptProvider {

    void nextKsn();

    byte[] getKsn();

    byte[] getPinBlock(String pinData);

    byte[] encryptData(byte[] data);

    byte[] calculateMac(byte[] data);
}
