/*
 * Static helpers that build URL query strings from maps and percent-encode strings. appendQuery
 * and buildQueryString join map entries with '&' and encode values with URLEncoder, which uses
 * form encoding, so a space becomes '+'. urlEncode is a separate byte-level encoder that turns a
 * space into %20. An encoding failure in the query builders is logged, and the builder returns its
 * starting value.
 */
package app.scoreboard;

import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public abstract class UrlUtils {

    private static final String tag = "UrlUtils";

    /**
     * Returns baseUrl unchanged when it is empty, when the map is null or empty, or when encoding
     * fails part-way. Keys are not encoded and "?" is always added, e.g. "/x" with {a: "b c"}
     * gives "/x?a=b+c". Pairs appear in the map's iteration order.
     */
    public static String appendQuery(String baseUrl, Map<String, String> queryMap) {
        String builtUrl = baseUrl;
            try {

                if (!TextUtils.isEmpty(baseUrl) && queryMap != null && !queryMap.isEmpty()) {

                    StringBuilder stringBuilder = new StringBuilder(baseUrl);
                    stringBuilder.append("?");
                    int counter = 0;
                    for(Map.Entry<String, String> entry : queryMap.entrySet()) {
                        String key = entry.getKey();
                        String value = URLEncoder.encode(entry.getValue(), "UTF-8");

                        if(counter > 0) stringBuilder.append("&");

                        stringBuilder.append(key).append("=").append(value);
                        counter++;
                    }

                    builtUrl = stringBuilder.toString();

                    Log.d(tag, "Built url: " + builtUrl);
                }
            } catch (UnsupportedEncodingException ex) {
                Log.e(tag, ex.getMessage());
            }
            return builtUrl;
    }

    /**
     * An empty key appends its value raw and unencoded, e.g. {"": "a=b", q: "x y"} iterated in
     * that order gives "a=b&q=x+y". A null or empty map gives "".
     */
    public static String buildQueryString(Map<String, String> queryMap) {
        String builtUrl = "";
        if (queryMap != null && !queryMap.isEmpty()) {
            try {
                StringBuilder stringBuilder = new StringBuilder();
                int counter = 0;
                for (Map.Entry<String, String> entry : queryMap.entrySet()) {
                    String key = entry.getKey();
                    String value = URLEncoder.encode(entry.getValue(), "UTF-8");

                    if (counter > 0) stringBuilder.append("&");

                    if (key.equals("")) {
                        stringBuilder.append(entry.getValue());

                    } else {
                        stringBuilder.append(key).append("=").append(value);
                    }

                    counter++;
                }

                builtUrl = stringBuilder.toString();

                Log.d(tag, "Built url: " + builtUrl);

            } catch (UnsupportedEncodingException ex) {
                Log.e(tag, ex.getMessage());
            }
        }

        return builtUrl;
    }

    /**
     * Every Java platform must support UTF-8, so the checked exception is turned into an unchecked
     * one rather than declared.
     */
    public static String encodeUtf8(final String value) {
        try {
            return urlEncode(value, "UTF-8");
        } catch(UnsupportedEncodingException ex) {
            throw new RuntimeException("Java platforms are required to support UTF-8");
        }
    }

    /**
     * Works per byte of the encoded string. Bytes up to 32 (controls and space), bytes from 127 up
     * (DEL and every byte of a multi-byte UTF-8 character) and the listed punctuation become
     * uppercase %XX; all other bytes pass through. For example "a b" gives "a%20b" and "é" gives
     * "%C3%A9", while '&', '=', '+' and '/' are kept as they are.
     */
    public static String urlEncode(final String value, final String encoding) throws UnsupportedEncodingException {
        final byte[] array = value.getBytes(encoding);
        final StringBuilder encoded = new StringBuilder(array.length);

        for(int i = 0; i < array.length; i++) {
            final int signedByte = array[i];
            // Java bytes are signed, so adding 256 maps -61 to 195 (0xC3) for the range checks and
            // the hex output.
            final int unsignedByte = signedByte < 0? signedByte + 256 : signedByte;
            if(unsignedByte <= 32 || unsignedByte >= 127 || unsignedByte == '"' || unsignedByte == '%' || unsignedByte == '<' || unsignedByte == '>' || unsignedByte == '[' || unsignedByte == '\\' || unsignedByte == ']' || unsignedByte == '^' || unsignedByte == '`' || unsignedByte == '{' || unsignedByte == '|' || unsignedByte == '}') {
                encoded.append(String.format("%%%02X", unsignedByte));
            } else {
                encoded.append((char)unsignedByte);
            }
        }
        return encoded.toString();
    }

}
