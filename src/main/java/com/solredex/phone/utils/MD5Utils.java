package com.solredex.phone.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Signs a request: the caller passes the values of its form fields (all but app_key and app_sig)
 * in ascending order of their field names; the sign is the lower-case MD5 hex of the values that
 * are not empty, each followed by '&', and the app's key. Null and empty values are left out
 * alike, as Retrofit sends no field for a null one, so the backend signs what it receives.
 */
public class MD5Utils {
    /**
     * Appended last, after every kept value's '&'.
     */
    private static final String SIGN_KEY = "solredex";

    public static String getSign(String... values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            // Values "a", "", "b" give "a&b&" followed by the key; the empty one adds no '&'.
            if (value != null && !value.isEmpty()) {
                builder.append(value).append('&');
            }
        }
        builder.append(SIGN_KEY);
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(builder.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking keeps negative bytes positive, and %02x pads each to two digits, giving
                // 32 hex chars.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
