/*
 * Control characters used as packet framing and as three levels of field separators, with one
 * separator set each for WNSP and SPDH bodies.
 */
package com.telbelia.apac.wnsp.protocol;

public class PackageSeparators {

    public static final String STX = String.valueOf((char) 0x02);
    public static final String ETX = String.valueOf((char) 0x03);

    public enum FidsSeparators {
        /**
         * The same character plays different roles: 0x1C separates top-level fields in SPDH but
         * second-level ones in WNSP, so each body must be split with its own set.
         */
        WNSP(String.valueOf((char) 0x1B), String.valueOf((char) 0x1C), String.valueOf((char) 0x1D)),
        SPDH(String.valueOf((char) 0x1C), String.valueOf((char) 0x1E), String.valueOf((char) 0x1D));

        public String fidSeparator;

        public String subfidSeparator;

        public String subsubfidSeparator;

        FidsSeparators(String fidSeparator, String subfidSeparator, String subsubfidSeparator) {
            this.fidSeparator = fidSeparator;
            this.subfidSeparator = subfidSeparator;
            this.subsubfidSeparator = subsubfidSeparator;
        }

    }
}
