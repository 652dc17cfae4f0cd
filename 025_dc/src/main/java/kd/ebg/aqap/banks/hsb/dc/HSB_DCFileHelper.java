/*
 * Moves files between the platform and the bank's front machine over a separate file port.
 * uploadFile and the download path of readFile both go through exchange. exchange pads the file
 * name, frames the request with HSBUtils, opens a socket to the login's ip and file port, and
 * reads back one length-prefixed reply that HSBUtils then checks and unpacks. readFile always
 * waits first, then reads from the configured data directory instead of the socket when one is
 * set. Connect and read timeouts come from the login's timeout parameter, in minutes.
 */
package kd.ebg.aqap.banks.hsb.dc;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

/**
 * 徽商银行前置机文件传输
 * 文件端口（frontProxy_Port）上的报文与交易报文同样以10位长度 + 2位标志开头，其后为：1位操作（1 上传，2 下载）、
 * 64位文件名（右补空格）、上传时的文件内容；应答在长度与标志之后为 "ok" 加下载的文件内容，失败时为其他两位加错误信息。
 * 读取应答文件时若配置了明细下载目录（dataDir），则在等待 waiting4Data 毫秒后直接从该目录读取。
 */
public class HSB_DCFileHelper {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(HSB_DCFileHelper.class);

    private static final String OP_UPLOAD = "1";
    private static final String OP_DOWNLOAD = "2";
    private static final int FILE_NAME_LENGTH = 64;

    /**
     * 把文件放到前置机，供批量交易读取
     */
    public static void uploadFile(String fileName, String content) {
        String rsp = exchange(OP_UPLOAD, fileName, content);
        // A reply whose state check fails becomes an error naming the file and the returned
        // message.
        if (!HSBUtils.getCTReturnState(rsp)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("上传文件%1$s失败：%2$s",
                    "HSB_DCFileHelper_0", "ebg-aqap-banks-hsb-dc", new Object[0]), fileName, HSBUtils.getCTReturnContent(rsp)));
        }
        logger.info("徽商银行文件上传成功：" + fileName);
    }

    /**
     * 取银行返回的文件内容：配置了明细下载目录时读本地文件，否则经文件端口下载
     */
    public static String readFile(String fileName) {
        try {
            // The wait is taken before both the local read and the download. An interrupt restores
            // the thread's flag before failing.
            Thread.sleep(HSB_DCExtraConfig.getWaiting4DataTime());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw EBExceiptionUtil.serviceException(e);
        }
        String dataDir = RequestContextUtils.getBankParameterValue(HsbDcMetaDataImpl.dataDir);
        // A blank dataDir counts as unset, so only a non-blank directory switches to reading the
        // local file.
        if (!StringUtils.isEmpty(dataDir) && !dataDir.trim().isEmpty()) {
            File file = new File(dataDir.trim(), fileName);
            try {
                // The whole file is read and decoded in the request charset. A missing or
                // unreadable file becomes a service error naming its path.
                return new String(Files.readAllBytes(file.toPath()), RequestContextUtils.getCharset());
            } catch (IOException e) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("读取银行返回的文件%s失败",
                        "HSB_DCFileHelper_1", "ebg-aqap-banks-hsb-dc", new Object[0]), file.getPath()), e);
            }
        }
        // A download sends no content after the padded name.
        String rsp = exchange(OP_DOWNLOAD, fileName, "");
        if (!HSBUtils.getCTReturnState(rsp)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("下载文件%1$s失败：%2$s",
                    "HSB_DCFileHelper_2", "ebg-aqap-banks-hsb-dc", new Object[0]), fileName, HSBUtils.getCTReturnContent(rsp)));
        }
        // On success, the content after the state is the file itself.
        return HSBUtils.getCTReturnContent(rsp);
    }

    private static String exchange(String op, String fileName, String content) {
        StringBuilder name = new StringBuilder(fileName);
        // Names shorter than 64 characters are padded with spaces on the right; longer names are
        // sent unchanged.
        while (name.length() < FILE_NAME_LENGTH) {
            name.append(' ');
        }
        String request = HSBUtils.getHSBFileContent(op + name + content, false);
        String charset = RequestContextUtils.getCharset();
        Socket socket = new Socket();
        try {
            // The same timeout bounds the connect and every read.
            socket.connect(new InetSocketAddress(RequestContextUtils.getBankParameterValue("ip"), getFilePort()),
                    getTimeoutMillis());
            socket.setSoTimeout(getTimeoutMillis());
            OutputStream out = socket.getOutputStream();
            out.write(request.getBytes(charset));
            out.flush();
            InputStream in = socket.getInputStream();
            DataInputStream dis = new DataInputStream(in);
            byte[] lengthBytes = new byte[10];
            dis.readFully(lengthBytes);
            // The first 10 bytes hold the body length as digits, possibly with surrounding spaces.
            // For example, 0000000042 means exactly 42 more bytes follow, and readFully waits for
            // all of them.
            int length = Integer.parseInt(new String(lengthBytes, charset).trim());
            byte[] rest = new byte[length];
            dis.readFully(rest);
            // The length prefix is put back in front of the body, so the returned string keeps the
            // full framing that is passed to HSBUtils.getCTReturnState.
            ByteArrayOutputStream all = new ByteArrayOutputStream(10 + length);
            all.write(lengthBytes);
            all.write(rest);
            return new String(all.toByteArray(), charset);
        } catch (IOException | NumberFormatException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("与前置机文件端口通讯异常：%s",
                    "HSB_DCFileHelper_3", "ebg-aqap-banks-hsb-dc", new Object[0]), e.getMessage()), e);
        } finally {
            // Runs on success and on failure, so the socket is closed every time.
            HSBUtils.closeSocket(socket, logger);
        }
    }

    private static int getFilePort() {
        // frontProxy_Port takes precedence and the filePort parameter is the fallback. If both are
        // missing or non-numeric, the call stops with an error.
        String port = RequestContextUtils.getBankParameterValue("frontProxy_Port");
        if (StringUtils.isEmpty(port)) {
            port = RequestContextUtils.getBankParameterValue(HsbDcMetaDataImpl.filePort);
        }
        if (StringUtils.isEmpty(port) || !StringUtils.isNumeric(port.trim())) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("未配置前置机服务器文件端口号",
                    "HSB_DCFileHelper_4", "ebg-aqap-banks-hsb-dc", new Object[0]));
        }
        return Integer.parseInt(port.trim());
    }

    private static int getTimeoutMillis() {
        String timeout = RequestContextUtils.getBankParameterValue("timeout");
        // The value is in minutes and defaults to 3 when missing or not numeric, so the default is
        // 3 * 60 * 1000 = 180000 ms.
        int minutes = StringUtils.isEmpty(timeout) || !StringUtils.isNumeric(timeout.trim()) ? 3 : Integer.parseInt(timeout.trim());
        return minutes * 60 * 1000;
    }
}
