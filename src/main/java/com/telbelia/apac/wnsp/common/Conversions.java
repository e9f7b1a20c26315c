package com.telbelia.apac.wnsp.common;

import java.math.BigInteger;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Static conversions between numbers, bytes, hex and fixed-width strings; multi-byte values are
 * big-endian unless stated.
 */
public class Conversions {

    static final char[] HEX_CHARS = new char[]{
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    private Conversions() {
    }

    /**
     * Creates hex dump of byte array.
     *
     * @param array byte array
     * @return hex dump as string
     */

    public static String byte2DisplayFormat(byte[] array) {
        // The output looks like "0x0A,0xFF"; the trailing comma is removed below.
        StringBuffer sb = new StringBuffer(array.length * 2);

        for (int x = 0; x < array.length; ++x) {
            String val = Integer.toHexString(0xFF&array[x]);
            sb.append("0x" + expandFromLeft(val, '0', 2) + ",");
        }

        // Removes the trailing comma. An empty array has none, and this throws
        // StringIndexOutOfBoundsException.
        sb.deleteCharAt(sb.length() - 1);

        return sb.toString();
    }

    /**
     * Left-zero pads integer number and returns this as string.
     *
     * @param number input
     * @return string
     */
    public static String lz2(int number) {
        // Only 0..99 is accepted; anything else throws AssertionError whether or not assertions
        // are enabled.
        if (number >= 100 || number < 0) {
            throw new AssertionError();
        }
        return number < 10 ? "0" + number : Integer.toString(number);
    }

    /**
     * Left-zero pads integer number and returns this as string.
     *
     * @param number input
     * @param places number of places to pad
     * @return string
     */
    public static String lzx(int number, int places) {
        // Checked only with assertions on. Numbers wider than places come back unpadded and
        // untruncated: lzx(12345, 3) gives "12345".
        assert (number >= 0);
        String num = Integer.toString(number);
        StringBuilder b = new StringBuilder(places);
        for (int i = num.length(); i < places; i++) {
            b.append('0');
        }
        b.append(num);
        return b.toString();
    }

    /**
     * Pads str with character c from left to len.
     *
     * @param str str
     * @param c   c
     * @param len len
     * @return string
     */
    public static String expandFromLeft(String str, char c, int len) {
        // Padding never truncates: a string already at or over len is returned unchanged.
        if (str == null) {
            return null;
        }
        StringBuilder b = new StringBuilder();
        for (int i = str.length(); i < len; i++) {
            b.append(c);
        }
        b.append(str);
        return b.toString();
    }

    /**
     * Right-pads without truncating. A null str throws, unlike in expandFromLeft.
     */
    public static String expandFromRight(String str, char c, int len) {
        StringBuilder b = new StringBuilder(str);
        for (int i = str.length(); i < len; i++) {
            b.append(c);
        }
        return b.toString();
    }


    /**
     * Transforms integer to string with hexadecimal representation.
     * Actual length of string depends of original number (convert to string has no effect if original number
     * has more digits then the "strlen" param (string length), but is enlarged if has less digits.
     *
     * @param number number
     * @param strlen length of output string
     * @return hexa string
     */
    public static String int2hexString(int number, int strlen) {
        // Digits are lowercase and negatives keep a minus sign instead of two's complement: (255,
        // 4) gives "00ff", (-1, 4) gives "00-1".
        String num = Integer.toString(number, 16);
        StringBuilder b = new StringBuilder();
        for (int i = num.length(); i < strlen; i++) {
            b.append('0');
        }
        b.append(num);
        return b.toString();
    }

    public static String long2hexString(long number, int strlen) {
        String num = Long.toString(number, 16);
        StringBuilder b = new StringBuilder();
        for (int i = num.length(); i < strlen; i++) {
            b.append('0');
        }
        b.append(num);
        return b.toString();
    }


    /**
     * int to byte[4]
     *
     * @param x input
     * @return byte array
     */
    public static byte[] int2byte(int x) {
        // Big-endian: 0x12345678 gives {0x12, 0x34, 0x56, 0x78}.
        byte rv[] = {
                (byte) ((x & 0xFF000000) >> 24), (byte) ((x & 0x00FF0000) >> 16),
                (byte) ((x & 0x0000FF00) >> 8), (byte) (x & 0x000000FF)
        };
        return rv;
    }

    /**
     * Big-endian, keeping the low length bytes: (0x1234, 3) gives {0x00, 0x12, 0x34}. With length
     * over 8, the unsigned shift fills the leading bytes with zero.
     */
    public static byte[] long2byte(long value, int length) {
        byte[] array = new byte[length];
        long v = value;
        for (int i = 0; i < length; i++) {
            array[length - 1 - i] = (byte) (v & 0x00000000000000FFL);
            v = v >>> 8;
        }
        return array;
    }

    /**
     * byte[4] to int
     *
     * @param x byte array
     * @return int
     */
    public static int byte2int(byte x[]) {
        // numbers > 127 in array become negative -> so do a mask 0x000000FF
        return ((x[0] & 255) << 24) + ((x[1] & 255) << 16) + ((x[2] & 255) << 8) + (x[3] & 255);
    }


    /**
     * 2 byte to short
     *
     * @param x byte array
     * @return int
     */
    public static int bytes2short(byte x[]) {
        // numbers > 127 in array become negative -> so do a mask 0x000000FF
        return ((x[0] & 255) << 8) + ((x[1] & 255));
    }

    /**
     * 2 BCD bytes to short
     *
     * @param x byte array
     * @param startIndex start index
     * @return short
     */
    public static int bcd2short(byte[] x, int startIndex) {
        // Reads four packed BCD digits, high nibble first: {0x12, 0x34} gives 1234. Nibbles above
        // 9 are not rejected.
        return (x[startIndex + 1] & 15) + ((x[startIndex + 1] & 0xf0) >> 4) * 10 +
                (x[startIndex] & 0xf) * 100 + ((x[startIndex] & 0xf0) >> 4) * 1000;
    }

    /**
     * Unsigned big-endian 16-bit read at startIndex; the result is 0..65535.
     */
    public static int bytes2short(byte[] x, int startIndex) {
        return ((x[startIndex] & 255) << 8) + ((x[startIndex + 1] & 255));
    }

    /**
     * short (16 bit int) to 2 bytes.
     *
     * @param x int
     * @return byte array
     */
    public static byte[] short2bytes(int x) {
        byte rv[] = new byte[2];
        short2byte(x, rv, 0);
        return rv;
    }

    /**
     * short (16 bit int) to 2 bytes.
     *
     * @param x     int
     * @param dest  destination
     * @param startIndex start index
     */
    public static void short2byte(int x, byte dest[], int startIndex) {
        // Only the low 16 bits of x are written: 0x12345 stores {0x23, 0x45}.
        dest[startIndex] = (byte) ((x & 0xFF00) >> 8);
        dest[startIndex + 1] = (byte) (x & 0x00FF);
    }

    /**
     * Parses long from string field.
     *
     * @param data  data
     * @param start start
     * @param len   length
     * @return long value, parsed
     */
    public static long string2long(String data, int start, int len) {
        // Parses the fixed-width field data[start, start+len), handling a leading '+' or '-'.
        // Spaces or other padding make parseLong throw NumberFormatException.
        String nmbr = data.substring(start, start + len);
        return (data.charAt(start) == '+' ? Long.parseLong(nmbr.substring(1)) :
                (data.charAt(start) == '-' ? -Long.parseLong(nmbr.substring(1)) : Long.parseLong(nmbr)));
    }


    /**
     * Hexa string to bytes (alphanumeric format).
     *
     * @param str              hex string
     * @return byte array
     */
    public static byte[] hexString2bytes(String str) {
        // Two hex digits make one byte, high digit first: "0A1f" gives {0x0A, 0x1F}. An odd
        // trailing digit is ignored, and a non-hex character is not rejected.
        if (str == null) {
            return null;
        }
        int len = str.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len - 1; i = i + 2) {
            data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) + Character
                    .digit(str.charAt(i + 1), 16));
        }
        return data;
    }


    public static BigInteger hexString2bigInt(String string) {
        // Accepts an optional sign; an empty or non-hex string throws NumberFormatException.
        return new BigInteger(string, 16);
    }


    /**
     * Byte array to hexa String (alphanumeric format).
     *
     * @param array array
     * @return string
     */
    public static String byte2hexString(byte[] array) {
        // null maps to the empty string, not to null.
        if (array == null) {
            return "";
        }
        return byte2hexString(array, 0, array.length);
    }

    /**
     * Byte array to hexa String (alphanumeric format)
     * for a single byte.
     *
     * @param b      byte which should be 0-255
     * @return string
     */
    public static String byte2hexString(byte b) {
        StringBuilder sb = new StringBuilder();
        // Always two uppercase characters; the masks make negative bytes work, so (byte)0xFF gives
        // "FF".
        sb.append(HEX_CHARS[(b & 0xf0) >> 4])
                .append(HEX_CHARS[b & 0xf]);
        return sb.toString();
    }

    /**
     * Byte array to hexa String (alphanumeric format).
     *
     * @param array array
     * @param i     index from
     * @param len   len
     * @return string
     */
    public static String byte2hexString_slow(byte[] array, int i, int len) {
        StringBuffer sb = new StringBuffer(len * 2);

        for (int x = i; x < len + i; x++) {
            int nibble1 = (array[x] & 0xF0) / 0x10;
            sb.append(Integer.toHexString(nibble1).toUpperCase());
            int nibble2 = array[x] & 0x0F;
            sb.append(Integer.toHexString(nibble2).toUpperCase());
        }

        return sb.toString();
    }

    /**
     * Converts len bytes starting at index i, two characters per byte; i + len must not exceed
     * array.length.
     */
    public static String byte2hexString(byte[] array, int i, int len) {
        StringBuilder sb = new StringBuilder(len * 2);

        for (int x = i; x < len + i; x++) {
            // array[x] & 0xF0 is 0..240, so dividing by 16 gives 0..15 even for negative bytes.
            int nibble1 = (array[x] & 0xF0) / 0x10;
            sb.append(HEX_CHARS[nibble1]);
            int nibble2 = array[x] & 0x0F;
            sb.append(HEX_CHARS[nibble2]);
        }

        return sb.toString();
    }

    public static String stripRight(String comment, int maxLen) {
        return trim2Length(comment, maxLen);
    }

    public static String stripLeft(String comment, int maxLen) {
        // Keeps the last maxLen characters: ("123456", 4) gives "3456".
        return comment == null ? null : (comment.length() < maxLen ? comment : comment.substring(comment.length() - maxLen, comment.length()));
    }

    /**
     * Trims a string to a maximum length, chars left-oriented.
     *
     * @param string    string
     * @param maxLength max length
     * @return string
     */
    public static String trim2Length(String string, int maxLength) {
        // Keeps the first maxLength characters; null stays null.
        return string == null ? null : (string.length() < maxLength ? string : string.substring(0, maxLength));
    }

    /**
     * Cares about right part and exact length.
     *
     * @param string string
     * @param fill   fill
     * @param len    len
     * @return string
     */
    public static String rightPartExactLen(String string, char fill, int len) {
        // Always returns exactly len characters. Shorter input is left-padded and longer input
        // keeps its rightmost len characters: ("7", '0', 3) gives "007", ("12345", '0', 3) gives
        // "345". null becomes len fill characters.
        return string == null ? expandFromLeft("", fill, len) :
                (string.length() < len ? expandFromLeft(string, fill, len) :
                        stripLeft(string, len));
    }

    /**
     * Splits into len-sized pieces, the last possibly shorter: ("abcdefg", 3) gives [abc, def, g].
     * An empty s gives an empty list; a len of zero throws ArithmeticException.
     */
    public static List<String> fixedLenStringExplode(String s, int len) {
        ArrayList<String> l = new ArrayList<String>(s.length() / len + 1);
        for (int i = 0; i < s.length(); i += len) {
            l.add(s.substring(i, Math.min(i + len, s.length())));
        }
        return l;
    }

    /**
     * Strips diacritics and any other non-ASCII characters.
     */

    public static String stripDia(String withDia) {
        // NFD splits accented letters into a base letter plus a combining mark, so "é" ends up as
        // "e". Non-ASCII characters without a decomposition are dropped.
        return (Normalizer.normalize(withDia, Normalizer.Form.NFD)).replaceAll("[^\\p{ASCII}]", "");
    }

    /**
     * @param dateTime date and time
     * @return Returns the date and time of the previous midnight.
     */
    public static Date previousMidnight(Date dateTime) {
        // Calendar.getInstance() uses the default time zone, so the midnight is local to the JVM.
        Calendar c = Calendar.getInstance();

        c.setTime(dateTime);
        c.set(Calendar.HOUR_OF_DAY, 0); // At 00:00
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c.getTime();
    }

    /**
     * @param dateTime date and time
     * @return Returns the date and time of the next midnight (start of next day).
     */
    public static Date nextMidnight(Date dateTime) {
        Calendar c = Calendar.getInstance();

        c.setTime(dateTime);
        c.set(Calendar.HOUR_OF_DAY, 0); // At 00:00
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        // next day:
        c.add(Calendar.DATE, 1);

        return c.getTime();
    }

    /**
     * Adds number n to number String s (both fixed length and length must be retained).
     *
     * @param stringNumber string number
     * @param toAdd        to add
     * @return string
     */
    public static String addNumberToStringKeepFixedLen(String stringNumber, int toAdd) {
        // The result keeps the input width: ("0099", 1) gives "0100". Overflow past the width
        // loses leading digits: ("99", 1) gives "00".
        int number = Integer.parseInt(stringNumber);
        number = number + toAdd;
        return rightPartExactLen(Integer.toString(number), '0', stringNumber.length());
    }

    /**
     * Transform hex string to decimal string.<br>
     * Using 16 -> 10 conversion.
     *
     * @param str str
     * @return String
     */
    public static String decimalizeHexString(String str) {
        return decimalizeHexString(str, str.length());
    }

    /**
     * Transform hex string to decimal string.<br>
     * Using 16 -> 10 conversion.
     *
     * @param str str
     * @param len len
     * @return String
     */
    public static String decimalizeHexString(String str, int len) {
        // First takes the decimal digits in order, then, if still short of len, the non-digits as
        // numeric value mod 10: ("A1B2", 4) gives "1201". The result is shorter than len when str
        // has too few characters.
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < str.length() && b.length() < len; i++) {
            char c = str.charAt(i);
            // if digit,
            // just take it over.
            if (Character.isDigit(c)) {
                b.append(c);
            }
        }

        // now the same with hexadecimal digits
        // but only if not already enough digits collected.
        if (b.length() < len) {
            for (int i = 0; i < str.length() && b.length() < len; i++) {
                char c = str.charAt(i);
                if (!Character.isDigit(c)) {

                    // just use mod 10 to take last digit
                    // of the number which is now already > 10
                    // so as to convert it to decimal.


                    b.append(Character.forDigit(Character.getNumericValue(c) % 10, 10));
                }
            }
        }
        return b.toString();
    }

    /**
     * Transform hex string to decimal string.<br>
     * will not stop until it got maximum possible number of valid decimal digits.
     * <p>
     * Using 16 -> 10 conversion.
     *
     * @param str str
     * @return String
     */
    public static String decimalizeHexStringPlain(String str) {
        // Every character becomes its numeric value mod 10, so the length is kept: "1A2F" gives
        // "1025".
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < str.length() && b.length() < str.length(); i++) {
            char c = str.charAt(i);
            // just use mod 10 to take last digit
            // of the number so as to convert it to decimal.
            b.append(Character.forDigit(Character.getNumericValue(c) % 10, 10));
        }
        return b.toString();
    }

    public static BitSet fromByte(byte b) {
        // Bit i of the set is bit i of b, least significant first: 0x05 sets bits 0 and 2.
        BitSet bits = new BitSet(8);
        for (int i = 0; i < 8; i++) {
            bits.set(i, (b & 1) == 1);
            b = (byte) (b >> 1);
        }
        return bits;
    }


    /**
     * Gets byte of long.
     *
     * @param value    value
     * @param position 0 = LSB
     * @return byte
     */
    public static byte getByte(long value, int position) {
        // Position 0 is the least significant byte: (0x1234, 1) gives 0x12.
        return ((byte) ((value >>> (position * 8)) & 0x00000000000000FFL));
    }

    public static byte getHighNibble(byte value) {
        // Masking before the shift stops sign extension: (byte)0xF3 gives 0x0F.
        return (byte) ((0xff & value) >>> 4);
    }

    public static byte getLowNibble(byte value) {
        return (byte) (value & 0x0F);
    }

    /**
     * LSB = rightmost = first = 0
     *
     * @param value       value
     * @param bitPosition bitPosition
     * @return boolean
     */
    public static boolean getBitValue(long value, long bitPosition) {
        // Bit 0 is the least significant; the shift takes bitPosition mod 64.
        return (value & (1L << bitPosition)) != 0;
    }

    public static String hexaStringToASCII(String hexaString) {
        StringBuilder convertedASCII = new StringBuilder();

        // Every two hex digits make one character: "4142" gives "AB". An odd length throws
        // StringIndexOutOfBoundsException on the last pair.
        for(int i = 0; i < hexaString.length(); i = i + 2) {
            String str = hexaString.substring(i, i + 2);
            convertedASCII.append((char) Integer.parseInt(str, 16));
        }
        return convertedASCII.toString();
    }

    public static byte[] filterOutNonAsciiChars(byte[] data) {
        // Changes the passed array in place and returns that same array; bytes above 0x7F become
        // spaces.
        for(int i = 0; i < data.length; i++) {
            int num = 0xff & data[i];
            //hex equivalent of 127 = 7f
            if (num < 0 || num > 0x7f) {
                data[i]= 0x20;
            }
        }
        return data;
    }

    public static String filterOutNonAsciiCharsFromString(String str) {
        //hex equivalent of 127 = 7f
        return str.replaceAll("[^\\x00-\\x7F]", " ");
    }

    /**
     * Each character outside letters, digits and space becomes one space, so the length is
     * unchanged.
     */
    public static String filterAlphaNumFromString(String str) {
        //a-z A-Z 0-9
        return str.replaceAll("[^A-Za-z0-9 ]", " ");
    }
}
