package utils;

import com.telbelia.apac.wnsp.common.Conversions;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DUKPT {

    private String IPEK = "6AC292FAA1315B4D858AB3A3D7D5933A"; // Default test IPEK, Triple DES 16 bytes


    private DUKPT() {
    }

    public DUKPT(String loaded_key) {
        IPEK = loaded_key;
    }


    public static void main(String[] args) {
        new DUKPT().test();
    }

    /**
     * MAC for current(last) ksn with IPEK
     *
     * @param KSN
     * @param inputData
     * @return
     */
    public String getMAC(String KSN, byte[] inputData) {
        return getMAC(IPEK, KSN, inputData);
    }

    /**
     * Generate MAC for complete data given (ANSI X9.19):
     * single DES with the left half of the MAC key on every block but the last,
     * Triple DES with the full MAC key on the last block
     *
     * @param IPEK
     * @param KSN
     * @param data
     * @return mac
     */
    public String getMAC(String IPEK, String KSN, byte[] data) {

        byte[] mac = new byte[8];
        byte[] desKey = new byte[8];

        int packets = (data.length - 1) / 8 + 1;

        byte[] rawdata = new byte[8 * packets];


        for (int i = 0; i < rawdata.length; i++) {
            if (i < data.length)
                rawdata[i] = data[i];
            else
                rawdata[i] = 0;
        }

        byte[] iv = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
        byte[] tmp = new byte[8];

        byte[] key = Conversions.hexString2bytes(getMACKey(IPEK, KSN)); // Get Real Current MAC key
        System.arraycopy(key, 0, desKey, 0, 8);

        for (int i = 0; i < packets; i++) {
            System.arraycopy(rawdata, (i * 8), tmp, 0, 8);
            if ((i + 1) == packets) {
                mac = cryptKeyTripleDes(key, iv, tmp);
            } else {
                mac = cryptKeyDes(desKey, iv, tmp);
            }
            iv = mac;
        }
        return Conversions.byte2hexString(mac);
    }


    /**
     * Generate PIN Block for PIN
     * -Using the calculated 16 byte PIN KEY with 3DES
     *
     * @param ksn
     * @param pan
     * @param pin
     * @return pb
     */
    public String createPB(String ksn, String pan, String pin) {
        log("ksn = " + ksn);
        String panData = "0000" + pan.substring(pan.length() - 13, pan.length() - 1);
        String pinData = Conversions.lz2(pin.length()) + pin + "FFFFFFFFFFFFFFFFFF".substring(0, 14 - pin.length());
        byte[] block = ByteUtils.xor(Conversions.hexString2bytes(pinData), Conversions.hexString2bytes(panData));

        String key = getPINKey(IPEK, ksn);

        byte[] encPB = encrypt_ecb(block, key);
        return Conversions.byte2hexString(encPB);
    }


    /**
     * Generate Real PIN for  PIN Block given
     * -Using the calculated 16 byte PIN KEY with 3DES
     *
     * @param pb
     * @param ksn
     * @param pan
     * @return pin
     */
    public String getPin(byte[] pb, String ksn, String pan) {
        String pinKey = getPINKey(IPEK, ksn);
        byte[] decrypt_pb = decrypt_ecb(pb, pinKey);


        String panData = "0000" + pan.substring(pan.length() - 13, pan.length() - 1);
        byte[] pb2 = ByteUtils.xor(decrypt_pb, Conversions.hexString2bytes(panData));

        String clear_pb = Conversions.byte2hexString(pb2);

        if (clear_pb.endsWith("FFFFFF")) {
            log("PB OK");
        } else {
            log("PB ERROR");
        }

        int len = Integer.parseInt(clear_pb.substring(0, 2));
        return clear_pb.substring(2, 2 + len);
    }

    /**
     * Generates Initial PIN Encryption Key (IPEK)
     * based on TDES algorithm,
     * from the clear BDK and the complete KSN
     * MUST Have:
     * 1 - Complete KSN 10 bytes(20 hex ascii)
     * 2 - TDES encryption Method
     * 3 - Clear BDK (plain text)
     *
     * @param BDK
     * @param KSN
     * @return data
     */
    public static String getIPEK(String BDK, String KSN) {
        byte[] tmpKey = new byte[16];
        byte[] tmpKeyRet = new byte[16];
        byte[] tmpBuff = new byte[8];


        byte[] bdk = Conversions.hexString2bytes(BDK);
        byte[] ksn = Conversions.hexString2bytes(KSN);

        /* Clear the 21-bit transaction counter of the KSN */
        ksn[9] = 0x00;
        ksn[8] = 0x00;
        ksn[7] = (byte) (ksn[7] & 0xe0); // Keep the most significant 3 bits

        System.arraycopy(ksn, 0, tmpBuff, 0, 8);
        byte[] tmpRet = cryptKeyTripleDes(bdk, tmpBuff);

        System.arraycopy(tmpRet, 0, tmpKeyRet, 0, 8);
        System.arraycopy(ksn, 0, tmpBuff, 0, 8);

        /**
         * XOR the BDK with the C0C0C0C0 mask to make a Variant key
         */
        tmpRet = Conversions.hexString2bytes("C0C0C0C000000000C0C0C0C000000000");
        for (int i = 0; i < 16; i++)
            tmpKey[i] = (byte) (tmpRet[i] ^ bdk[i]);

        byte[] tmpRet1 = cryptKeyTripleDes(tmpKey, tmpBuff);
        System.arraycopy(tmpRet1, 0, tmpKeyRet, 8, 8);

        return Conversions.byte2hexString(tmpKeyRet);
    }


    /**
     * PIN KEY from the current key for the last KSN in DUKPT operation
     *
     * @param inject_key (last DUKPT Loaded Key) in HEX
     * @param KSN        (last DUKPT Loaded KSN) in HEX
     * @return final_key
     */
    private String getPINKey(String inject_key, String KSN) {
        String key = getCurrentKey(inject_key, KSN);
        byte[] key1 = Conversions.hexString2bytes(key);

        key1[7] = (byte) (key1[7] ^ 0xFF);
        key1[15] = (byte) (key1[15] ^ 0xFF);

        return Conversions.byte2hexString(key1);
    }

    /**
     * MAC KEY from the current key for the last KSN
     *
     * @param inject_key (last DUKPT Loaded Key) in HEX
     * @param KSN        (last DUKPT Loaded KSN) in HEX
     * @return final_key
     */
    private String getMACKey(String inject_key, String KSN) {
        String key = getCurrentKey(inject_key, KSN);
        byte[] key1 = Conversions.hexString2bytes(key);

        key1[6] = (byte) (key1[6] ^ 0xFF);
        key1[14] = (byte) (key1[14] ^ 0xFF);
        return Conversions.byte2hexString(key1);

    }



    /**
     * Derives the current DUKPT key from the IPEK by walking the set bits
     * of the KSN transaction counter from most to least significant
     *
     * @param inject_key
     * @param KSN
     * @return current key
     */
    private String getCurrentKey(String inject_key, String KSN) {
        byte[] tmpKey = new byte[8]; // Single DES key (left half of current key)
//RUNNING KEYS
        byte[] r8 = new byte[8];
        byte[] r8a = new byte[8];
        byte[] r8b = new byte[8];
        int r3 = 0;
        int sr = 0;
//CONSTANT KEYS
        byte[] ksnr = new byte[8];
        byte[] curkey = new byte[16]; // IPEK modified key handled
        /* KEY for encryption and decryption,*/
        byte[] ikey = Conversions.hexString2bytes(inject_key);

        System.arraycopy(Conversions.hexString2bytes(KSN), 2, ksnr, 0, 8); // 8 last bytes of KSN
        /*Copy Loaded Key on array to be manipulated*/
        System.arraycopy(ikey, 0, curkey, 0, 16);
        System.arraycopy(ksnr, 0, r8, 0, 8);

        /* Clear the 21-bit transaction counter */
        r8[7] = (byte) 0;
        r8[6] = (byte) 0;
        r8[5] = (byte) (r8[5] & 0xe0);


        /* 21-bit transaction counter */
        r3 = (ksnr[7] & 0xff) + ((ksnr[6] & 0xff) * 256) + (((ksnr[5] & 0xff) & 0x1f) * 65536);

        for (sr = 0x0100000; sr != 0; sr >>= 1) {
            if ((sr & r3) != 0) {
                /* If a certain Bit on shift register is turned on on KSN*/

                /* Set this bit in the key register */
                r8[7] |= (sr % 256);
                r8[6] |= ((sr / 256) % 256);
                r8[5] |= (((sr / 65536) % 256) & 0x1f);

                /* Use algorithm with current modified key state (r8_A) */
                for (int i = 0; i < 8; i++) {
                    r8a[i] = (byte) (r8[i] ^ curkey[i + 8]);
                }
                /* Copy Subkey on beginning of array for 1st half(8 bytes) of current key*/
                System.arraycopy(curkey, 0, tmpKey, 0, 8);
                r8a = cryptKeyDes(tmpKey, r8a);
                for (int i = 0; i < 8; i++) {
                    r8a[i] ^= curkey[i + 8];
                }

                /*XOR with the C0C0C0C0 mask*/
                byte[] padd = Conversions.hexString2bytes("C0C0C0C000000000C0C0C0C000000000");
                for (int i = 0; i < 16; i++)
                    curkey[i] ^= padd[i];

                for (int i = 0; i < 8; i++) {
                    r8b[i] = (byte) (curkey[i + 8] ^ r8[i]);
                }

                System.arraycopy(curkey, 0, tmpKey, 0, 8);
                r8b = cryptKeyDes(tmpKey, r8b);

                for (int i = 0; i < 8; i++) {
                    r8b[i] ^= curkey[i + 8];
                }
                /* New current key: left half from r8b, right half from r8a */
                System.arraycopy(r8a, 0, curkey, 8, 8);
                System.arraycopy(r8b, 0, curkey, 0, 8);
            }
        }

        return Conversions.byte2hexString(curkey);
    }

    /**
     * Self-test with sample vectors
     * Encryption and decryption, Key for PIN and MAC
     */

    void test() {

        String KSNForWW2010 = "FFFF0082010000A00000";
        String IpekForWW2010 = DUKPT.getIPEK("0123456789ABCDEFFEDCBA9876543210", KSNForWW2010);
        System.out.println("KSNForWW2010=" + KSNForWW2010);
        System.out.println("IpekForWW2010=" + IpekForWW2010);


        String pan = "99999999991234567890123";

        log("INJECTED_KEY=" + IPEK);
        log("*---------------Test1");
        byte[] pb1 = new byte[]{(byte) 0x32, (byte) 0x26, (byte) 0xCE, (byte) 0xF8, (byte) 0x2E, (byte) 0xE5, (byte) 0xCB, (byte) 0xB0};
        String ksn1 = Conversions.byte2hexString(new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0x98, (byte) 0x76, (byte) 0x54, (byte) 0x32, (byte) 0x10, (byte) 0xE0, (byte) 0x00, (byte) 0x02});
        String pin1 = getPin(pb1, ksn1, pan);
        System.err.println("pin1 = " + pin1);
        log("*---------------Test2");
        byte[] pb2 = new byte[]{(byte) 0x41, (byte) 0x64, (byte) 0x33, (byte) 0x3C, (byte) 0x44, (byte) 0xB3, (byte) 0xD3, (byte) 0x08};
        String ksn2 = Conversions.byte2hexString(new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0x98, (byte) 0x76, (byte) 0x54, (byte) 0x32, (byte) 0x10, (byte) 0xE0, (byte) 0x00, (byte) 0x03});
        String pin2 = getPin(pb2, ksn2, pan);
        System.err.println("pin2 = " + pin2);
        log("*---------------Test2 - generate PB");

        String createPB = createPB(Conversions.byte2hexString(
                new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0x98, (byte) 0x76, (byte) 0x54, (byte) 0x32, (byte) 0x10, (byte) 0xE0, (byte) 0x00, (byte) 0x03})
                , pan, "1234");
        log("createPB = " + createPB);


        byte[] data = Conversions.hexString2bytes("4C6F72656D20697073756D20646F6C6F722073697420616D65742C20636F6E7365637465747565722061646970697363696E6720656C69742C20736564206469616D206E6F6E756D6D79206E69626820657569736D6F642074696E636964756E74207574206C616F7265657420646F6C6F7265206D61676E6120616C697175616D206572617420766F6C75747061742E205574207769736920656E696D206164206D696E696D2076656E69616D2C2071756973206E6F73747275642065786572636920746174696F6E20756C6C616D636F72706572207375736369706974206C6F626F72746973206E69736C20757420616C697175697020657820656120636F6D6D6F646F20636F6E7365717561742E204475697320617574656D2076656C2065756D206972697572652064");
        String mac = getMAC("FFFF9876543210E00002", data);
        log("MAC=" + mac);


    }


    private static byte[] cryptKeyTripleDes(byte[] key, byte[] buf) {
        byte[] iv = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
        return cryptKeyTripleDes(key, iv, buf);
    }

    private static byte[] cryptKeyTripleDes(byte[] key, byte[] iv,
                                            byte[] buf) {
        byte[] ret = new byte[buf.length];
        byte[] keyValue = new byte[24];

        if (key.length == 16) {
            System.arraycopy(key, 0, keyValue, 0, 16);
            System.arraycopy(key, 0, keyValue, 16, 8);
        }
        try {
            Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(keyValue, "DESede"),
                    new IvParameterSpec(iv));
            ret = cipher.doFinal(buf);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;

    }

    private static byte[] cryptKeyDes(byte[] key, byte[] buf) {
        byte[] iv = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
        return cryptKeyDes(key, iv, buf);
    }

    private static byte[] cryptKeyDes(byte[] key, byte[] iv, byte[] buf) {
        byte[] ret = new byte[buf.length];
        try {
            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(key, "DES"), new IvParameterSpec(iv));
            ret = cipher.doFinal(buf);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    private static byte[] decrypt_ecb(byte[] data, String key) {
        try {
            SecretKey k = new SecretKeySpec(Conversions.hexString2bytes(key + key.substring(0, 16)), "DESede");
            Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
            if ((data.length % 8) != 0) {
                byte[] x = new byte[data.length + (8 - (data.length % 8))];
                System.arraycopy(data, 0, x, 0, data.length);
                Arrays.fill(x, data.length, x.length, (byte) 0);
                data = x;
            }
            c.init(Cipher.DECRYPT_MODE, k);
            return c.doFinal(data);
        } catch (Throwable ex) {
            throw new RuntimeException("Error:", ex);
        }
    }

    private static byte[] encrypt_ecb(byte[] data, String key) {
        try {
            SecretKey k = new SecretKeySpec(Conversions.hexString2bytes(key + key.substring(0, 16)), "DESede");
            Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
            if ((data.length % 8) != 0) {
                byte[] x = new byte[data.length + (8 - (data.length % 8))];
                System.arraycopy(data, 0, x, 0, data.length);
                Arrays.fill(x, data.length, x.length, (byte) 0);
                data = x;
            }
            c.init(Cipher.ENCRYPT_MODE, k);
            return c.doFinal(data);
        } catch (Throwable ex) {
            throw new RuntimeException("Error:", ex);
        }
    }

    private static void log(String s) {
        System.out.println(s);
    }

}
