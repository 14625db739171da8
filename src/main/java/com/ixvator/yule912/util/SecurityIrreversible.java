/*
 * Hashes a string's UTF-8 bytes with MD5 and renders the 16-byte digest as hex text.
 */
package com.ixvator.yule912.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 不可逆加密
 */
public class SecurityIrreversible {

    /**
     * MD5，32 位小写十六进制
     */
    public String getMD5ofStr(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0..255, and %02x keeps the leading zero. So
                // -1 gives "ff" and 10 gives "0a", 32 characters in all.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
