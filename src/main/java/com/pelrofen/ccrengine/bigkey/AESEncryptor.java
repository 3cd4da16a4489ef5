/*
 * Encrypts and decrypts short strings with AES, using a key derived from a seed string. encrypt
 * returns the ciphertext as upper-case hex, two digits per byte, and decrypt reads that hex back
 * before it decrypts. Both methods build their Cipher through the same helper, so a value decrypts
 * only with the seed that encrypted it.
 */
package com.pelrofen.ccrengine.bigkey;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of short texts (the stored device id) with a key made from a seed; the
 * encrypted text is kept as upper-case hex.
 */
public class AESEncryptor {

    public static String encrypt(String seed, String cleartext) throws Exception {
        byte[] result = cipher(Cipher.ENCRYPT_MODE, seed).doFinal(cleartext.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder(result.length * 2);
        for (byte b : result) {
            // The mask turns a negative byte such as -1 into 255, which prints as FF instead of a
            // sign-extended int.
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }

    public static String decrypt(String seed, String encrypted) throws Exception {
        // The hex text holds two digits per byte, so 32 characters give 16 bytes; an odd trailing
        // digit is dropped by the integer division.
        byte[] data = new byte[encrypted.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(encrypted.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(cipher(Cipher.DECRYPT_MODE, seed).doFinal(data), StandardCharsets.UTF_8);
    }

    // 128-bit key: the first 16 bytes of the seed's SHA-256 digest
    private static Cipher cipher(int mode, String seed) throws Exception {
        // SHA-256 always gives 32 bytes, so the 16-byte slice below always exists, whatever the
        // length of the seed.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(digest, 0, 16, "AES"));
        return cipher;
    }
}
