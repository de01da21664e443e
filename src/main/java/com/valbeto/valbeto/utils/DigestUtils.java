/*
 * Computes MD5 digests of strings as hexadecimal text, optionally uppercased, through static
 * methods alone; the private constructor throws, so no instance can exist.
 */
package com.valbeto.valbeto.utils;

import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtils {

    private final static String TAG = "DigestUtils";

    private DigestUtils() {
        throw new UnsupportedOperationException("This is an utility class that should not be instantiated.");
    }

    public static String getMd5Hash(String input) {
        return DigestUtils.getMd5Hash(input, false);
    }

    public static String getMd5Hash(String input, boolean uppercase) {
        MessageDigest messageDigest;
        String hash;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            // Signum 1 keeps the digest non-negative, so no minus sign appears; toString(16) drops
            // leading zero digits, so an odd-length result gets one zero prepended below.
            hash = new BigInteger(1, messageDigest.digest(input.getBytes())).toString(16);

            if (hash.length()%2 != 0) {
                hash = "0" + hash;
            }

            if (uppercase) {
                hash = hash.toUpperCase();
            }
            return hash;
        } catch (NoSuchAlgorithmException e) {
            Log.w(TAG, e);
        }
        // Reached only when MD5 is unavailable, so callers get an empty string instead of a hash.
        return "";

    }
}
