/*
 * Static helpers for a SHA-1 hex digest of a string and for AES encryption and decryption of byte
 * arrays with a raw key. The two AES methods use the same transformation name, so data encrypted
 * by one is decrypted by the other with the same key.
 */
package id.ac.garviria.m_repositorynuri.library;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Hashing {

    /**
     * Returns a 40-character lowercase hex string, or null if hashing fails.
     */
    public static String sha1(String string) {
        String hashValue = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] dataSb1 = string.getBytes("UTF-8");
            md.update(dataSb1);
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Adding 0x100 forces three hex digits and substring(1) keeps the last two, so
                // byte 0x0a becomes "10a" and then "0a", which keeps the leading zero.
                sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }
            hashValue = sb.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return hashValue;
    }

    /**
     * "AES" alone uses the provider's default mode and padding. The raw key must be 16, 24 or 32
     * bytes long, or init throws.
     */
    public static byte[] encryptAES(byte[] raw, byte[] clear) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(clear);
        return encrypted;
    }

    public static byte[] decryptAES(byte[] raw, byte[] encrypted)
            throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
    }
}
