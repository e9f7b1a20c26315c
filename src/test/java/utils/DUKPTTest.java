/*
 * Checks DUKPT against fixed values. It derives the IPEK from the BDK and a base KSN, builds a PIN
 * block for a PIN and PAN under the following KSN, and gets the PIN back from that block.
 */
package utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.telbelia.apac.wnsp.common.Conversions;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * ANSI X9.24 published test vectors.
 */
class DUKPTTest {

    private static final String BDK = "0123456789ABCDEFFEDCBA9876543210";

    @Test
    void ipekPinBlockAndPinFollowTheStandardVectors() {
        String ipek = DUKPT.getIPEK(BDK, "FFFF9876543210E00000");
        assertEquals("6AC292FAA1315B4D858AB3A3D7D5933A", ipek);

        DUKPT dukpt = new DUKPT(ipek);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is captured while the PIN block is built and read back, and restored in
        // finally even if an assertion fails.
        System.setOut(new PrintStream(printed, true));
        try {
            String pinBlock = dukpt.createPB("FFFF9876543210E00001", "4012345678909", "1234");
            assertEquals("1B9C1845EB993A7A", pinBlock);
            assertEquals("1234", dukpt.getPin(Conversions.hexString2bytes(pinBlock), "FFFF9876543210E00001", "4012345678909"));
        } finally {
            System.setOut(out);
        }
        // The captured output must contain neither the PIN block nor the digits 123456789 taken
        // from the PAN.
        assertFalse(printed.toString().contains("1B9C1845EB993A7A") || printed.toString().contains("123456789"), printed.toString());
    }
}
