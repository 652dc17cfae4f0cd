/*
 * Reads a fixed-width byte message one field at a time. A cursor moves forward by each requested
 * byte width, and the slice is decoded with the charset through EncodingUtil and trimmed. Fields
 * must be read in layout order, and every read fails after close.
 */
package kd.ebg.aqap.banks.pab.opa.services.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;

/**
 * 按字节宽度顺序读取定长报文：每次读取给定字节数，按字符集解码并去掉两端空白
 */
public class BytesReaderHelper {

    private byte[] bytes;

    private final String encoding;

    private int position;

    public BytesReaderHelper(byte[] bytes, String encoding) {
        // A null array becomes empty, so a read reports the remaining-bytes error. Only close sets
        // bytes to null.
        this.bytes = bytes == null ? new byte[0] : bytes;
        this.encoding = encoding;
    }

    /**
     * 读取 length 个字节（不关心内容的字段）
     */
    public String read(int length) {
        return read("", length);
    }

    /**
     * 读取名为 fieldName 的字段，剩余字节不足时抛出说明字段名的异常
     */
    public String read(String fieldName, int length) {
        if (bytes == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("报文读取器已关闭", "BytesReaderHelper_0", "ebg-aqap-banks-pab-opa", new Object[0]));
        }
        // The width is checked before decoding, so the cursor never passes the end. With 3 bytes
        // left, an 8-byte read reports 8 needed and 3 left.
        if (length < 0 || position + length > bytes.length) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("读取报文字段'%1$s'失败：需要%2$s字节，剩余%3$s字节", "BytesReaderHelper_1", "ebg-aqap-banks-pab-opa", new Object[0]),
                    fieldName, length, bytes.length - position));
        }
        String value = EncodingUtil.decode(java.util.Arrays.copyOfRange(bytes, position, position + length), encoding);
        // The cursor advances only after decoding succeeds, so a failed read leaves position where
        // it was.
        position += length;
        // Widths are counted in bytes, not characters, so a multi-byte charset packs fewer
        // characters into a field. Padding spaces are trimmed off.
        return value.trim();
    }

    /**
     * 尚未读取的字节数
     */
    public int remaining() {
        // Returns 0 once the reader is closed.
        return bytes == null ? 0 : bytes.length - position;
    }

    public void close() {
        bytes = null;
    }
}
