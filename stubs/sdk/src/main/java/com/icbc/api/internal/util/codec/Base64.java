// Stand-in replacement for the ICBC open-platform SDK class com.icbc.api.internal.util.codec.Base64,
// written for this project (not the vendor's code). Only the member this project calls, done with
// the JDK's Base64 encoder.
package com.icbc.api.internal.util.codec;

/**
 * Base64 编码（RFC 4648 标准字母表，带填充，不分行）
 */
public class Base64 {

    /**
     * Encodes the bytes to Base64 and gives back the encoded text as ASCII bytes; null stays null.
     */
    public static byte[] encodeBase64(byte[] binaryData) {
        if (binaryData == null) {
            return null;
        }
        return java.util.Base64.getEncoder().encode(binaryData);
    }
}
