/*
 * Static helpers that render bytes for display, join byte arrays and decode bytes as text.
 * byteToString names a single byte, and asciiDump applies it to every byte of an array. hexDump
 * wraps an array in an object that builds an offset/hex/ASCII dump only when its toString is
 * called, not when hexDump returns.
 */
package com.telbelia.apac.wnsp;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class Utils {

    private Utils() {
        // Utility class
    }

    /**
     * Control-character names indexed by code value 0 to 31, so byteToString can look up any byte
     * below 32 directly; the array has to keep exactly 32 entries.
     */
    private static final String[] ASCII_MNEMONICS =  {
            "NUL", "SOH", "STX", "ETX", "EOT", "ENQ", "ACK",
            "BEL", "BS", "HT", "LF", "FT", "FR",
            "CR", "SO", "SI", "DLE", "DC1",
            "DC2", "DC3", "DC4", "NAK", "SYN",
            "ETB", "CAN", "EM", "SUB", "ESC",
            "FS", "GS", "RS", "US"};

    /**
     * Printable ASCII 32-126 becomes the character itself, 0-31 a bracketed name and 127 <DEL>.
     * Java bytes are signed, so 0x80-0xFF arrive negative and fall to the "." branch: 0x41 gives
     * "A", 0x0A gives "<LF>" and 0xE9 gives ".".
     */
    public static String byteToString(byte b) {
        if (b >= 0 && b <= 127) {
            if (b >= 32 && b <= 126) {
                return String.valueOf((char)b);
            } else if (b == 127) {
                return "<DEL>";
            } else {
                return "<" + ASCII_MNEMONICS[b] + ">";
            }
        } else {
            return ".";
        }
    }

    /**
     * Formats a byte array into a hex dump. This object's
     * {@link Object#toString()} method is called to render the hex dump
     * to a string.
     */
    public static Object hexDump(byte[] data) {
        return new HexDumper(data);
    }

    private static final class HexDumper {
        private final byte[] data;
        public HexDumper(byte[] data) {
            this.data = data;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            int offset = 0;
            // A do-while is used so an empty array still yields one line: offset 00000000 with
            // every slot blank. Each line shows sixteen bytes in two groups of eight, split by an
            // extra space, and blank-pads slots past the end so the ASCII column stays aligned.
            // For 20 bytes there are lines at 00000000 and 00000010, the second with four bytes
            // and twelve blanks.
            do {
                StringBuilder hexPart = new StringBuilder();
                StringBuilder asciiPart = new StringBuilder();

                for (int i = 0; i < 8; i++) {
                    int cof = offset + i;
                    if (cof < data.length) {
                        byte b = data[cof];
                        // %02X on a negative byte prints its unsigned value, so -1 shows as FF.
                        hexPart.append(String.format(" %02X", b));
                        if (b >= 32 && b <= 126) {
                            asciiPart.append(new String(new byte[] {b}, StandardCharsets.US_ASCII));
                        }
                        else {
                            asciiPart.append(".");
                        }
                    }
                    else {
                        hexPart.append("   ");
                        asciiPart.append(" ");
                    }
                }
                hexPart.append(" ");
                for (int i = 8; i < 16; i++) {
                    int cof = offset + i;
                    if (cof < data.length) {
                        byte b = data[cof];
                        hexPart.append(String.format(" %02X", b));
                        if (b >= 32 && b <= 126) {
                            asciiPart.append(new String(new byte[] {b}, StandardCharsets.US_ASCII));
                        }
                        else {
                            asciiPart.append(".");
                        }
                    }
                    else {
                        hexPart.append("   ");
                        asciiPart.append(" ");
                    }
                }
                sb.append(String.format("%08X %s %s%n", offset, hexPart.toString(), asciiPart.toString()));
                offset += 16;
            } while (offset < data.length);
            return sb.toString();
        }
    }

    /**
     * Output length varies per byte, for example {0x41, 0x0D, 0x90} becomes "A<CR>.".
     */
    public static String asciiDump(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(byteToString(b));
        }
        return sb.toString();
    }

    /**
     * Builds a new array with first's bytes followed by second's; the inputs are left unchanged.
     */
    public static byte[] concatArray(byte[] first, byte[] second) {
        byte[] ret = new byte[first.length + second.length];
        System.arraycopy(first, 0, ret, 0, first.length);
        System.arraycopy(second, 0, ret, first.length, second.length);
        return ret;
    }

    public static byte[] concatArray(byte[] first, byte[] second, byte[] third) {
        byte[] ret = new byte[first.length + second.length + third.length];
        System.arraycopy(first, 0, ret, 0, first.length);
        System.arraycopy(second, 0, ret, first.length, second.length);
        System.arraycopy(third, 0, ret, first.length + second.length, third.length);
        return ret;
    }

    public static String byteArrayToString(byte[] b) {
        // Decodes with the single-byte Cp1250 charset rather than the platform default.
        return new String(b, Charset.forName("Cp1250"));
    }
}
