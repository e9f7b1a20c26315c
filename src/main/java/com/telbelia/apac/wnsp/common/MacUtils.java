/*
 * Computes a message MAC as hex text. computeMac starts from the header string and appends the
 * data of selected body fields in a fixed order: top-level fields, then sub-fields, then
 * sub-sub-fields, each in array order, with absent ones skipped. The text is encoded as ASCII and
 * passed to the MacCalculator, and the first four bytes of its result come back as eight uppercase
 * hex characters.
 */
package com.telbelia.apac.wnsp.common;

import com.telbelia.apac.wnsp.protocol.Fid;
import com.telbelia.apac.wnsp.protocol.WnspOrSpdhBody;

import java.nio.charset.Charset;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(MacUtils.class);

    /**
     * Requests and responses use different field lists. Within each array, order is the order data
     * enters the MAC input, so reordering changes the MAC.
     */
    private static final Character[] REQUEST_MAC_FIDS = {'B', 'F', 'S', 'l', 'q'};
    private static final String[] REQUEST_MAC_SUB_FIDS = {"6_E", "6_O", "6_P", "9_A", "9_B", "9_D", "9_O", "9_j", "9_k", "9_l"};
    private static final String[] REQUEST_MAC_SUB_SUB_FIDS = {"9_R_o", "9_R_m"};
    private static final Character[] RESPONSE_MAC_FIDS = {'F', 'l'};
    private static final String[] RESPONSE_MAC_SUB_FIDS = {"6_Q"};

    public static String computeMac(String spdhHeaderString, WnspOrSpdhBody wnspOrSpdhBody, MacCalculator macCalculator, boolean isRequest) {
        StringBuilder macInput = new StringBuilder();
        macInput.append(spdhHeaderString);

        if (isRequest) {
            prepareMessageBodyMacPayload(wnspOrSpdhBody, macInput, REQUEST_MAC_FIDS, REQUEST_MAC_SUB_FIDS, REQUEST_MAC_SUB_SUB_FIDS);
        } else {
            // Responses have no sub-sub-field list; prepareMessageBodyMacPayload skips the null
            // through its null check.
            prepareMessageBodyMacPayload(wnspOrSpdhBody, macInput, RESPONSE_MAC_FIDS, RESPONSE_MAC_SUB_FIDS, null);
        }

        return Conversions.byte2hexString(calcMac(macInput.toString().getBytes(Charset.forName("ASCII")), macCalculator));
    }

    private static void prepareMessageBodyMacPayload(WnspOrSpdhBody wnspOrSpdhBody, StringBuilder macInput, Character[] fidsNames, String[] subFidsNames, String[] subSubFidsNames) {
        if (fidsNames != null) {
            for (Character fidName : fidsNames) {
                Fid fid = wnspOrSpdhBody.getFid(fidName);
                if (fid != null) {
                    macInput.append(fid.getData());
                }
            }
        }

        if (subFidsNames != null) {
            for (String subFidName : subFidsNames) {
                Fid subField = wnspOrSpdhBody.getSubFid(subFidName);
                if (subField != null) {
                    macInput.append(subField.getData());
                }
            }
        }

        if (subSubFidsNames != null) {
            for (String subSubFidName : subSubFidsNames) {
                Fid subSubFid = wnspOrSpdhBody.getSubSubFid(subSubFidName);
                if (subSubFid != null) {
                    macInput.append(subSubFid.getData());
                }
            }
        }
    }

    private static byte[] calcMac(byte[] input, MacCalculator macCalculator) {
        byte[] mac = macCalculator.calculateMacDukpt(input);
        // Keeps four bytes, so a MAC starting 1A2B3C4D5E becomes 1A2B3C4D; Arrays.copyOf pads a
        // shorter result with zero bytes.
        return Arrays.copyOf(mac, 4);
    }
}
