/*
 * Static string helpers for HTTP requests. One builds a GET query string on a URL. One builds a
 * form body from a map. One percent-escapes raw text byte by byte. The map-based builders encode
 * values with URLEncoder, but never keys, and log each result at debug level.
 */
package com.valbeto.valbeto.helpers;

import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * UrlHelper
 *
 * Helper class to encode some data
 *
 */
public class UrlHelper {

    private static final String TAG = "UrlHelper";

    /**
     * Returns url unchanged when it is empty or params is null or empty. Parameters appear in the
     * map's iteration order, e.g. "/search" with {q="a b"} gives "/search?q=a+b".
     */
    public static String appendGetParameters(String url, Map<String, String> params) {

        try {
            if (!TextUtils.isEmpty(url) && params != null && !params.isEmpty()) {

                StringBuilder sb = new StringBuilder(url);
                // The '?' is added without checking whether url already has a query part.
                sb.append("?");
                boolean firstParam = true;
                for (Map.Entry<String, String> param : params.entrySet()) {
                    String key = param.getKey();
                    String value = URLEncoder.encode(param.getValue(), "UTF-8");
                    if (!firstParam) {
                        sb.append("&");
                    }
                    sb.append(key).append("=").append(value);
                    firstParam = false;
                }
                url = sb.toString();
                Log.d(TAG, "Built url: " + url);
            }
        } catch (UnsupportedEncodingException e) {
            // On failure the caller still gets the original url, since the reassignment below the
            // loop is never reached.
            Log.e(TAG, e.getMessage());
        }
        return url;

    }

    /**
     * Builds a form body such as "a=1&b=x+y" from {a="1", b="x y"}; returns an empty string for
     * null or empty input.
     */
    public static String appendPostParameters(Map<String, String> params) {

        String result = "";
        try {
            if (params != null && !params.isEmpty()) {

                StringBuilder sb = new StringBuilder();
                boolean firstParam = true;
                for (Map.Entry<String, String> param : params.entrySet()) {
                    String key = param.getKey();
                    String value = URLEncoder.encode(param.getValue(), "UTF-8");
                    if (!firstParam) {
                        sb.append("&");
                    }
                    // An empty key lets a value be sent as is: its raw, unencoded value is
                    // written, so {""="raw"} gives "raw".
                    if (key.equals("")) {
                        sb.append(param.getValue());
                    } else {
                        sb.append(key).
                                append("=").
                                append(value);
                    }
                    firstParam = false;
                }
                result = sb.toString();
                Log.d(TAG, "Built url: " + result);
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage());
        }
        return result;

    }

    /**
     * Unlike URLEncoder, this escapes a space as %20 and leaves characters such as / ? & =
     * untouched, e.g. "a b/c" becomes "a%20b/c".
     */
    public static String stringByAddingPercentEscapesUsingEncoding(String input, String encoding)
            throws UnsupportedEncodingException {

        byte[] bytes = input.getBytes(encoding);
        StringBuilder sb = new StringBuilder(bytes.length);
        for (int b : bytes) {
            // Java bytes are signed, so adding 256 maps them to 0..255 before the range checks.
            if (b < 0) {
                b += 256;
            }
            // Escapes control characters, space, DEL and all non-ASCII bytes, plus the listed
            // unsafe symbols; UTF-8 "é" (bytes C3 A9) becomes %C3%A9.
            if (b <= 0x20 || b >= 0x7f
                        || b == 0x22 /* " */
                        || b == 0x25 /* % */
                        || b == 0x3c || b == 0x3e /* < > */
                        || b == 0x5b || b == 0x5c || b == 0x5d /* [ \ ] */
                        || b == 0x5e /* ^ */ || b == 0x60 /* ` */
                        || b == 0x7b || b == 0x7c || b == 0x7d /* { | } */) {
                // Each escaped byte is written as % followed by two uppercase hex digits.
                sb.append(String.format("%%%02X", b));
            } else {
                sb.append((char) b);
            }
        }
        return sb.toString();
    }

    public static String stringByAddingPercentEscapesUsingEncoding(String input) {
        try {
            return stringByAddingPercentEscapesUsingEncoding(input, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new RuntimeException("Java platforms are required to support UTF-8");
        }
    }

}
