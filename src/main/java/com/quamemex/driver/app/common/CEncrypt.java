/*
 * Encrypts and decrypts strings with one fixed key. encryptString turns UTF-8 text into
 * AES/ECB/PKCS5Padding ciphertext written as single-line Base64, and decryptString reverses this.
 * Each call creates its own Cipher, so the two methods share no state beyond the key.
 */
package com.quamemex.driver.app.common;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the app's stored files (remember-me, GPS pings) with AES and keeps them as Base64 text.
 */
public class CEncrypt {

    private static final SecretKeySpec KEY = new SecretKeySpec("DriverAppFileKey".getBytes(), "AES");

    public static String encryptString(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KEY);
        return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    public static String decryptString(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, KEY);
        return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
    }
}
