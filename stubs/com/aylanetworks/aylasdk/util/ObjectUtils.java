/*
 * Stand-in for the Ayla IoT cloud SDK (com.aylanetworks.aylasdk): random setup tokens.
 */
package com.aylanetworks.aylasdk.util;

import java.security.SecureRandom;

public class ObjectUtils {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String generateRandomToken(int length) {
        StringBuilder token = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            token.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return token.toString();
    }
}
