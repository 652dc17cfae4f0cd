/*
 * Converts file bytes to and from message text. Packing writes the bytes through a gzip stream
 * into an in-memory buffer and Base64-encodes the result. Unpacking Base64-decodes, then ungzips
 * in 4096-byte reads and returns the raw bytes. A failure in either direction becomes a service
 * exception carrying the cause.
 */
package kd.ebg.aqap.banks.gxnx.dc.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;

/**
 * 广西农信报文中的文件内容（如代发文件 HPCont）：文件字节先 gzip 压缩，再以 Base64 文本放进 XML 节点。
 * gzipAndEncoder 做打包方向，ungzipAndEncoder 做解包方向，字符集由调用方处理。
 */
public class GzipUtil {

    private GzipUtil() {
    }

    /**
     * 文件字节 gzip 压缩后转成 Base64 文本
     *
     * @param fileBytes 文件内容（已按报文字符集编码）
     * @return 可放进报文节点的文本
     */
    public static String gzipAndEncoder(byte[] fileBytes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The gzip stream must be closed before the buffer is read, since closing writes the gzip
        // trailer; try-with-resources does that before the encode below.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(fileBytes);
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("文件内容压缩失败：", "GzipUtil_0", "ebg-aqap-banks-gxnx-dc"), e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /**
     * Base64 文本解码后 gzip 解压，得到文件字节
     *
     * @param content 报文节点中的文本，可带换行
     * @return 解压后的文件字节
     */
    public static byte[] ungzipAndEncoder(String content) {
        byte[] zipped;
        try {
            // The MIME decoder ignores line breaks inside the text, so Base64 wrapped over several
            // lines in the XML node still decodes.
            zipped = Base64.getMimeDecoder().decode(content.trim());
        } catch (IllegalArgumentException e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("文件内容不是合法的Base64文本：", "GzipUtil_1", "ebg-aqap-banks-gxnx-dc"), e);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = gzip.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("文件内容解压失败：", "GzipUtil_2", "ebg-aqap-banks-gxnx-dc"), e);
        }
        return out.toByteArray();
    }
}
