/*
 * Sends and reads whole text messages over raw streams, converting strings to bytes and back with
 * one charset. The overloads without a charset resolve it through contextCharset and then delegate
 * to the explicit-charset overloads, so a send and a read made in the same context use the same
 * encoding. I/O failures are rethrown as service exceptions that carry a localized message and the
 * original cause. Streams are never closed here; closeInputStreamQuietly is offered for input
 * streams.
 */
package kd.ebg.aqap.common.framework.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.EBContext;

/**
 * 报文收发工具类
 * 未指定字符集时使用当前上下文的字符集，上下文没有字符集时使用 UTF-8
 */
public class IOUtils {

    /**
     * 写出全部报文并 flush，不关闭流
     */
    public static void sendFully(OutputStream outputStream, String data) {
        sendFully(outputStream, data, contextCharset());
    }

    public static void sendFully(OutputStream outputStream, String data, String charsetName) {
        try {
            // An unknown charset name fails in Charset.forName with an unchecked exception before
            // any byte is written, and that exception is not caught by the IOException handler
            // below.
            outputStream.write(data.getBytes(Charset.forName(charsetName)));
            outputStream.flush();
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("发送报文失败：%s",
                    "IOUtils_0", "ebg-aqap-common"), e.getMessage()), e);
        }
    }

    /**
     * 读到流结束为止，所以对方关闭输出后才返回
     */
    public static String readFully(InputStream inputStream) {
        return readFully(inputStream, contextCharset());
    }

    public static String readFully(InputStream inputStream, String charsetName) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Reads in 4096-byte chunks and copies only the first n bytes of each read, because a
            // read may fill the buffer partly. Decoding once at the end keeps a multi-byte
            // character intact when it is split across two chunks.
            byte[] buffer = new byte[4096];
            int n;
            while ((n = inputStream.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), Charset.forName(charsetName));
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("读取响应报文失败：%s",
                    "IOUtils_1", "ebg-aqap-common"), e.getMessage()), e);
        }
    }

    /**
     * 关闭输入流，null 和关闭时的异常都忽略
     */
    public static void closeInputStreamQuietly(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                // 已经不再使用该流
            }
        }
    }

    private static String contextCharset() {
        EBContext context = EBContext.getContext();
        // A missing context, or a null or empty charset name, falls back to UTF-8.
        String charsetName = context == null ? null : context.getCharsetName();
        return StringUtils.isEmpty(charsetName) ? StandardCharsets.UTF_8.name() : charsetName;
    }
}
