package org.talrilio.rmmobile.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One-way encoding of a password into the text form stored in the personnel files (element
 * passwd). Nothing is ever decrypted: a typed password is checked by encoding it and comparing
 * the result with the stored text.
 */
public class CodePassword {

    /**
     * SHA-256 of the UTF-8 bytes, written as 64 lower-case hexadecimal digits. The same input
     * always gives the same text. A null password throws NullPointerException.
     */
    public static String encrypt(String passwd) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] hash = md.digest(passwd.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : hash) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
