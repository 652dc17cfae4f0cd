// Stand-in for the hosting platform's class kd.bos.ksql.util.Base64,
// written for this project (not the platform's code).
package kd.bos.ksql.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 decoding through java.util.Base64 (MIME decoder: line breaks in the input are ignored).
 */
public final class Base64 {

    private Base64() {
    }

    public static byte[] decode(String text) {
        return java.util.Base64.getMimeDecoder().decode(text);
    }

    /** Decodes and reads the bytes as UTF-8 text. */
    public static String decodeToString(String text) {
        return new String(decode(text), StandardCharsets.UTF_8);
    }
}
