/*
 * Wraps detail messages for ICBC's compressed interface. zipandBase64 stores the bytes as a single
 * zip entry named "data" and encodes the archive as Base64. unZipandUnbase64 reverses this: it
 * decodes the text and returns the content of the first entry only. Both throw IOException on bad
 * input.
 */
package kd.ebg.aqap.banks.icbc.cmp.service.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 工行压缩接口的 zip 节点：明细报文压缩为只含一个条目的 zip 包，再做 Base64 编码
 */
public class ZipUtils {

    private static final String ENTRY_NAME = "data";

    /**
     * 压缩并 Base64 编码
     */
    public static String zipandBase64(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The zip stream is closed before toByteArray is read, because closing writes the
        // archive's central directory; reading the bytes inside the try would give an incomplete
        // archive.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(ENTRY_NAME));
            zip.write(data);
            zip.closeEntry();
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * Base64 解码并解压第一个条目
     */
    public static byte[] unZipandUnbase64(String text) throws IOException {
        byte[] zipped;
        try {
            // The MIME decoder skips line breaks inside the text, and trim drops surrounding
            // whitespace. Text that is still invalid Base64 is reported as an IOException, not as
            // IllegalArgumentException. A null text throws NullPointerException from trim.
            zipped = Base64.getMimeDecoder().decode(text.trim());
        } catch (IllegalArgumentException e) {
            throw new IOException("zip content is not Base64", e);
        }
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipped))) {
            // Only the first entry is read; any later entries are ignored. An archive with no
            // entries is an error rather than an empty result.
            if (zip.getNextEntry() == null) {
                throw new IOException("zip content has no entry");
            }
            return readAll(zip);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // ZipInputStream.read returns -1 at the end of the current entry, so this loop copies just
        // that entry's bytes.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
