/*
 * Turns strings into uppercase hex AES ciphertext and back. Both directions build the same 128-bit
 * key from the fixed SEED, so only text encrypted here decrypts here. The hex helpers can also be
 * used on their own.
 */
package com.qualevan.vimobileplus;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class SimpleCrypto {
    private static final String SEED = "SEED_PLACEHOLDER";
    private static final String HEX = "0123456789ABCDEF";

    /**
     * Text is turned into bytes with the platform default charset, and decrypt builds the string
     * back the same way.
     */
    public static String encrypt(String clear) throws Exception {
        byte[] keyBytes = getRawKey(SEED.getBytes());
        byte[] results = encrypt(keyBytes, clear.getBytes());
        return toHex(results);
    }
    public static String decrypt( String ciphered ) throws Exception {
        byte[] keyBytes = getRawKey(SEED.getBytes());
        byte[] data = toByte(ciphered);
        byte[] results = decrypt(keyBytes, data);
        return new String(results);
    }
    /**
     * Seeds a SHA1PRNG generator with the given bytes and lets the AES key generator draw a
     * 128-bit key from it. encrypt and decrypt depend on getting the same key from the same seed.
     */
    private static byte[] getRawKey(byte[] seed) throws Exception {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
        sr.setSeed(seed);
        kgen.init(128, sr);
        return kgen.generateKey().getEncoded();
    }
    private static byte[] encrypt(byte[] raw, byte[] clear) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        // "AES" with no mode or padding named uses the provider's default transformation. Both
        // methods use the same name, so they match each other.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        return cipher.doFinal(clear);
    }
    private static byte[] decrypt(byte[] raw, byte[] encrypted) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        return cipher.doFinal(encrypted);
    }
    public static String toHex(String txt) {
        return toHex(txt.getBytes());
    }
    public static String fromHex(String hex) {
        return new String(toByte(hex));
    }
    public static byte[] toByte(String hexString) {
        // Reads two hex digits per byte, so a trailing odd digit is dropped: "0A1" gives the
        // single byte 0x0A. A character that is not a hex digit throws NumberFormatException.
        int len = hexString.length()/2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2), 16).byteValue();
        return result;
    }
    public static String toHex(byte[] buf){
        // A null array gives an empty string rather than an exception.
        if (buf == null){
            return "";
        }
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++){
            appendHex(result, buf[i]);
        }
        return result.toString();
    }

    private static void appendHex(StringBuffer sb, byte b) {
        // High nibble first, masked so a negative byte stays in range. For example, byte -1 gives
        // index 15 twice, which is "FF".
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }

}
