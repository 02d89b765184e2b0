/*
 * Encrypts and decrypts text with AES in CBC mode with PKCS7 padding. The key and IV strings are
 * used as raw bytes, and the ciphertext travels as Base64. An empty input gives an empty output in
 * both directions, so an empty value round-trips without touching the cipher.
 */
package jp.co.calbenia.android.ilunascape.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtility {
    public static String encrypt(String secretKey, String iv, String data) throws Exception {
        if ("".equals(data)) return "";
        // The key's byte length must be 16, 24 or 32 and the IV's 16, or cipher.init throws.
        byte[] rawkey = secretKey.getBytes();
        byte[] rawiv = iv.getBytes();
        // Base64.DEFAULT inserts line breaks, which Base64.decode in decrypt accepts.
        return Base64.encodeToString(encrypt(rawkey, rawiv, data.getBytes()), Base64.DEFAULT);
    }

    public static String decrypt(String secretKey, String iv, String data) throws Exception {
        if (data.length() < 1) return "";
        byte[] rawkey = secretKey.getBytes();
        byte[] enc = Base64.decode(data.getBytes(), Base64.DEFAULT);
        byte[] rawiv = iv.getBytes();
        byte[] dec = decrypt(rawkey, rawiv, enc);
        // Both the encoding and decoding sides use the platform default charset, so plaintext
        // round-trips on the same device.
        return new String(dec);
    }

    private static byte[] encrypt(byte[] raw, byte[] iv, byte[] clear) throws Exception {
        IvParameterSpec ips = new IvParameterSpec(iv);
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding"); 
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ips);
        return cipher.doFinal(clear);
    }

    private static byte[] decrypt(byte[] raw, byte[] iv, byte[] encrypted) throws Exception {
        IvParameterSpec ips = new IvParameterSpec(iv);
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, ips);
        return cipher.doFinal(encrypted);
    }
}
