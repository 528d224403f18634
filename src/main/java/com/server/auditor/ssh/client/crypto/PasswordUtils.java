/*
 * Turns a password into the lowercase hex SHA-256 digest that account requests send.
 */
package com.server.auditor.ssh.client.crypto;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class PasswordUtils {
    /** Hex SHA-256 of the password: what login, team check and registration send. */
    public static String hash(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(password.getBytes(StandardCharsets.UTF_8));
            // %064x pads with leading zeros, so a digest that begins with a zero byte still gives
            // exactly 64 characters; sign 1 keeps the number positive.
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
