/*
 * Turns input bytes into MAC bytes; MacUtils keeps only the first four.
 */
package com.telbelia.apac.wnsp.common;

public interface MacCalculator {

    byte[] calculateMacDukpt(byte[] data);
}
