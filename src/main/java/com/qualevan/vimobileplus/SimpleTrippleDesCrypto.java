package com.qualevan.vimobileplus;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple-DES (CBC, PKCS5 padding) with a key built from a time value. The key is the SHA-1 of the
 * time minus 86400, and the IV is fixed. Input is encoded as UTF-16LE and the ciphertext is sent
 * as unwrapped Base64. Two instances agree only when they are built with the same time value.
 */
public class SimpleTrippleDesCrypto {
    public static final String UNICODE_FORMAT = "UTF-16LE";
    public static final String DESEDE_ENCRYPTION_SCHEME = "DESede/CBC/PKCS5Padding";
    public static final String ALGORITHM= "DESede";
    public static final String ALGORITHM_TYPE= "SHA-1";
    private SecretKey mKey;
    private Cipher mCipher;
    private IvParameterSpec mIV;

    public SimpleTrippleDesCrypto(long time) throws Exception{
        // key is derived from the given time shifted back by one day
        long salt = time - 86400L;
        byte[] key = getKey(salt);
        mKey = new SecretKeySpec(key, ALGORITHM);
        byte[] iv = {(byte)0xAC,(byte)0xDF,(byte)0xF,(byte)0x2A,(byte)0x6F,(byte)0x66,(byte)0x51,(byte)0xD3};
        mIV = new IvParameterSpec(iv);
        // One Cipher is shared by both methods and initialised again on every call, so calls on a
        // single instance must not overlap.
        mCipher = Cipher.getInstance(DESEDE_ENCRYPTION_SCHEME);

    }

    private byte[] getKey(long time) throws NoSuchAlgorithmException {
        byte[] key = null;
        MessageDigest digester = MessageDigest.getInstance(ALGORITHM_TYPE);

        // SHA-1 yields 20 bytes.
        key = digester.digest(getBytes(time));

        byte[] newKey = new byte[24];
        // The digest is copied into a 24-byte Triple-DES key, leaving the last four bytes at zero.
        System.arraycopy(key, 0, newKey, 0, Math.min(key.length, 24));

        return newKey;
    }
    private byte[] getBytes(long value) {
        // Little-endian: the lowest byte goes first. For example, a value of 1 gives
        // {1,0,0,0,0,0,0,0}.
        byte[] bytes = new byte[8];
        bytes[0] = (byte) value;
        bytes[1] = (byte) (value >>> 8);
        bytes[2] = (byte) (value >>> 16);
        bytes[3] = (byte) (value >>> 24);
        bytes[4] = (byte) (value >>> 32);
        bytes[5] = (byte) (value >>> 40);
        bytes[6] = (byte) (value >>> 48);
        bytes[7] = (byte) (value >>> 56);
        return bytes;
    }
    public String encrypt(String input) {
        String encodedString = null;
        try{
            mCipher.init(Cipher.ENCRYPT_MODE, mKey, mIV);
            // UTF-16LE uses two bytes per character, so "ab" becomes four bytes before padding.
            byte[] inputBytes = input.getBytes(UNICODE_FORMAT);
            byte[] encryptedBytes = mCipher.doFinal(inputBytes);
            encodedString = Base64.encodeToString(encryptedBytes,Base64.NO_WRAP);
        }catch(Exception e){
            e.printStackTrace();
        }
        return encodedString;
    }

    public String decrypt(String encrypted) {
        byte[] bytes = null;
        String result = null;
        try{
            mCipher.init(Cipher.DECRYPT_MODE,mKey,mIV);
            bytes = Base64.decode(encrypted,Base64.NO_WRAP);
            result = new String(mCipher.doFinal(bytes), UNICODE_FORMAT);
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

}
