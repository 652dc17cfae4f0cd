/*
 * Writes a whole message to a stream and reads a whole reply from one, encoding and decoding with
 * a charset name chosen by the caller.
 */
package kd.ebg.aqap.banks.srb.cmp.services.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 与金蝶代理程序（前置机）交互时的报文收发
 */
public class SRB_CMP_IOUtils {

    /**
     * 按给定字符集写出全部报文并 flush，不关闭流
     */
    public static void sendFully(OutputStream os, String msg, String charsetName) throws IOException {
        os.write(msg.getBytes(charsetName));
        os.flush();
    }

    /**
     * 读到对方关闭输出为止，按给定字符集转为字符串
     */
    public static String readFully(InputStream is, String charsetName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Reading stops only at end of stream, so the call blocks until the other side closes its
        // output, with no size cap. Decoding happens once at the end, so a multibyte character
        // split across two buffer reads still decodes correctly.
        while ((n = is.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), charsetName);
    }
}
