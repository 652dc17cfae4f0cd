/*
 * Moves files between this process and a bank front-end over a framed stream protocol, and through
 * local directories. downloadFile opens a connection and sends a size command to learn the file
 * length. recvFileContent then pulls the content in get chunks of FILE_PART_SIZE bytes, and a
 * final quit is sent. uploadFile sends a put command and then the content, without reading a
 * reply. Incoming frames are parsed by recvMessage, recvByteMessage or recvFramedBytes, which all
 * use read2String and read. The connection factory and the upload directory sit in static fields
 * that the methods using them reassign on every call.
 */
package kd.ebg.aqap.banks.sjb.cms.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.communication.IConnection;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.utils.IOUtils;

public class TIOUtils {

    private static EBGLogger logger;

    /**
     * Maximum number of bytes asked for in one get command. It is public and not final, so
     * changing it changes the chunking of every later download.
     */
    public static int FILE_PART_SIZE;

    /**
     * Starts empty and is overwritten from the UploadDir bank parameter each time uploadFile2Dir
     * runs.
     */
    public static String UPLOAD_DIR;

    public static final String CMD_SIZE;

    public static final String CMD_GET;

    public static final String CMD_PUT;

    public static final String CMD_QUIT;

    public static final String CMD_OK;

    public static final String _BLANK;

    /**
     * Shared by all callers and reassigned by downloadFile and uploadFile before each connection
     * is created.
     */
    private static ConnectionFactory fac;

    static {
        TIOUtils.logger = EBGLogger.getInstance().getLogger(TIOUtils.class);
        TIOUtils.FILE_PART_SIZE = 1024;
        TIOUtils.UPLOAD_DIR = "";
        CMD_SIZE = "size";
        CMD_GET = "get";
        CMD_PUT = "put";
        CMD_QUIT = "quit";
        CMD_OK = "ok";
        _BLANK = " ";
    }

    /**
     * Runs a size, get and quit exchange on one new connection and returns the decoded file text.
     * The size reply must contain "ok" followed by a decimal byte count, or getFileSize throws. On
     * success the output stream is closed by try-with-resources after closeConnection has already
     * run.
     */
    public static String downloadFile(final String fileName) throws Exception {
        TIOUtils.fac = ConnectionFactory.getInstanceAutoInit();
        final IConnection conn = TIOUtils.fac.createSignConnection();
        conn.openConnection();
        try (final OutputStream os = conn.getOutputStream()) {
            try (final InputStream is = conn.getInputStream()) {
                final StringBuilder sb = new StringBuilder();
                sb.append("size").append(" ").append(fileName);
                final String cmd_getFileSize = sb.toString();
                TIOUtils.logger.info("###1:" + cmd_getFileSize);
                // The size reply is read as one whole message through IOUtils.readFully and
                // TCommon.parseRecvMsg. It does not go through the 10-byte-length framing used for
                // get replies.
                final String recvMsg = sendAndRecv(os, is, "", cmd_getFileSize);
                final int fileSize = getFileSize(recvMsg);
                TIOUtils.logger.info("###[文件传输]获取文件大小：" + cmd_getFileSize + ", 返回：" + recvMsg);
                final String fileContent = recvFileContent(os, is, fileName, fileSize);
                TIOUtils.logger.info("###[文件传输]获取文件完整内容：" + fileContent);
                final String cmd_getFileQuit = "quit";
                // The quit command gets no reply, so nothing is read from the input stream after
                // it.
                send(os, cmd_getFileQuit);
                TIOUtils.logger.info("###[文件传输] 退出 指令(无返回)：" + cmd_getFileQuit);
                conn.closeConnection();
                return fileContent;
            }
        }
    }

    /**
     * Sends "put <name> 0 <length>" and then the content as a second message on the same stream.
     * The length comes from TCommon.getLength, and no acknowledgement is read before the
     * connection is closed.
     */
    public static void uploadFile(final String fileName, final String content) throws Exception {
        TIOUtils.fac = ConnectionFactory.getInstanceAutoInit();
        final IConnection conn = TIOUtils.fac.createSignConnection();
        conn.openConnection();
        try (final OutputStream os = conn.getOutputStream()) {
            final int offset = 0;
            final int length = TCommon.getLength(content);
            final StringBuilder sb = new StringBuilder();
            sb.append("put").append(" ").append(fileName).append(" ").append(offset).append(" ").append(length);
            final String cmd_put = sb.toString();
            send(os, cmd_put);
            TIOUtils.logger.info("###[文件传输] 上传文件名：" + cmd_put);
            send(os, content);
            TIOUtils.logger.info("###[文件传输] 上传文件内容：" + content);
            conn.closeConnection();
        }
    }

    /**
     * Writes fileText into the directory named by the UploadDir bank parameter, replacing any file
     * of the same name. FileWriter(File) encodes with the default charset. An IOException while
     * writing is logged and rethrown as a service exception, while an exception from close is
     * swallowed.
     */
    public static void uploadFile2Dir(final String fileName, final String fileText) throws Exception {
        TIOUtils.UPLOAD_DIR = RequestContextUtils.getBankParameterValue("UploadDir");
        final String dir = TIOUtils.UPLOAD_DIR;
        // With UploadDir "/in" and fileName "a.xml", the path is "/in" + the platform separator +
        // "a.xml".
        final String filePath = dir + File.separator + fileName;
        TIOUtils.logger.info("要发送的文件路径：" + filePath);
        final File file = new File(filePath);
        FileWriter fw = null;
        try {
            fw = new FileWriter(file);
            fw.write(fileText);
            fw.flush();
        } catch (IOException e) {
            TIOUtils.logger.error("往前置机目录写入文件失败", e);
            throw EBExceiptionUtil.serviceException(e);
        } finally {
            if (null != fw) {
                try {
                    fw.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Requests the file in consecutive chunks and accumulates the raw bytes, decoding them only
     * once at the end. Decoding per chunk could split a multi-byte character across a chunk
     * boundary. Every get reply is two frames: a status text and then the chunk bytes.
     */
    private static String recvFileContent(final OutputStream os, final InputStream is, final String fileName,
                                          final int fileSize) throws EBServiceException {
        final String encoding = TCommon.getEncoding();
        String fileContent = null;
        int finishSize = 0;
        boolean isContinued = true;
        final StringBuilder sb = new StringBuilder();
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while (isContinued) {
            // The builder is reused, so it is reset before each command is assembled.
            sb.setLength(0);
            sb.append("get").append(" ").append(fileName).append(" ");
            sb.append(finishSize);
            sb.append(" ");
            // Example with fileSize 2500 and FILE_PART_SIZE 1024: commands are "get f 0 1024",
            // "get f 1024 1024", then 2048+1024 > 2500 gives "get f 2048 452" and marks it as the
            // last request. With fileSize 0 the first command asks for 0 bytes and is also the
            // last.
            if (finishSize + TIOUtils.FILE_PART_SIZE > fileSize) {
                sb.append(fileSize - finishSize);
                isContinued = false;
            } else {
                sb.append(TIOUtils.FILE_PART_SIZE);
            }
            final String cmd_getFilePart = sb.toString();
            try {
                TIOUtils.logger.info("###开始 发送请求文件内容指令：" + cmd_getFilePart);
                // Both frames are read before the status is checked, so the stream stays aligned
                // even when the status turns out to be an error.
                IOUtils.sendFully(os, TCommon.createCommonMsg(cmd_getFilePart));
                final String str = recvMessage(is);
                final byte[] fb = recvFramedBytes(is);
                if (StringUtils.isEmpty(str)) {
                    isContinued = false;
                    throw EBExceiptionUtil
                            .serviceException(ResManager.loadKDString("###[文件传输]获取文件大小为空", "TIOUtils_0",
                                    "ebg-aqap-banks-sjb-cms", new Object[0]));
                }
                // Any status not starting with "ok" fails here. The check for the error text is
                // only reached for statuses that do begin with "ok".
                if (!str.startsWith("ok")) {
                    isContinued = false;
                    throw EBExceiptionUtil
                            .serviceException(String.format(
                                    ResManager.loadKDString("###[文件传输]获取文件大小失败:%s", "TIOUtils_13",
                                            "ebg-aqap-banks-sjb-cms", new Object[0]),
                                    str));
                }
                else if (str
                        .indexOf(ResManager.loadKDString("9999 文件发送命令处理出错", "TIOUtils_2",
                                "ebg-aqap-banks-sjb-cms", new Object[0])) > -1) {
                    isContinued = false;
                    throw EBExceiptionUtil
                            .serviceException(ResManager.loadKDString("###[文件传输]文件发送命令处理出错.", "TIOUtils_3",
                                    "ebg-aqap-banks-sjb-cms", new Object[0]));
                }
                // The service exceptions thrown above are also caught by the catch below. They
                // reach the caller wrapped in the "接收文件异常" message, with the original as the
                // cause.
                TIOUtils.logger
                        .info("###[文件传输]获取文件内容：" + cmd_getFilePart + ", 返回："
                                + kd.ebg.aqap.common.front.api.boot.utils.StringUtils.bytes2String(fb, encoding));
                baos.write(fb);
                // The next offset advances by the bytes actually received, not by the amount
                // requested. A short chunk in the middle is therefore re-requested from where it
                // stopped.
                finishSize += fb.length;
                // When the last request was already sent, continue ends the loop because
                // isContinued is false. A short final chunk therefore ends the download with fewer
                // than fileSize bytes.
                if (finishSize < fileSize) {
                    continue;
                }
                isContinued = false;
            } catch (Exception e) {
                isContinued = false;
                throw EBExceiptionUtil
                        .serviceException(String.format(
                                ResManager.loadKDString("###[文件传输]接收文件异常：%s", "TIOUtils_14",
                                        "ebg-aqap-banks-sjb-cms", new Object[0]),
                                e.getMessage()),
                                e);
            }
        }
        final byte[] file = baos.toByteArray();
        try {
            baos.close();
            // An encoding name unknown to the JVM makes this constructor throw, which is reported
            // as a processing error.
            fileContent = new String(file, encoding);
        } catch (Exception e2) {
            TIOUtils.logger.error("###[文件传输]处理出错.", e2);
            throw EBExceiptionUtil
                    .serviceException(ResManager.loadKDString("###[文件传输]处理出错.", "TIOUtils_5",
                            "ebg-aqap-banks-sjb-cms", new Object[0]),
                            e2);
        }
        return fileContent;
    }

    /**
     * Sends one command and returns a two-element list. Element 0 is the status frame read as
     * text, and element 1 is the following frame decoded from bytes. Any failure is logged and
     * rethrown as a service exception.
     */
    public static List<String> sendAndRecvFilePart(final OutputStream os, final InputStream is,
                                                   final String requestMessage) throws EBServiceException {
        TIOUtils.logger.info("###开始 发送请求文件内容指令：" + requestMessage);
        final List<String> receiveMsg = new ArrayList<>(2);
        final String msg = TCommon.createCommonMsg(requestMessage);
        try {
            IOUtils.sendFully(os, msg);
            receiveMsg.add(recvMessage(is));
            receiveMsg.add(recvByteMessage(is));
        } catch (Exception e) {
            TIOUtils.logger.error("", e);
            throw EBExceiptionUtil.serviceException(e);
        }
        TIOUtils.logger.info("###完成 发送请求文件内容指令。");
        return receiveMsg;
    }

    /**
     * The cmdType argument is not read; only cmd is framed and sent. The whole reply is read with
     * IOUtils.readFully, so this suits commands answered by one message that ends the read.
     */
    private static String sendAndRecv(final OutputStream os, final InputStream is, final String cmdType,
                                      final String cmd) throws EBServiceException {
        final String msg = TCommon.createCommonMsg(cmd);
        try {
            IOUtils.sendFully(os, msg);
            TIOUtils.logger.info("###2:" + msg);
            final String msg2 = IOUtils.readFully(is);
            TIOUtils.logger.info("###3:" + msg2);
            return TCommon.parseRecvMsg(msg2);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    /**
     * Fire-and-forget: the framed message is written and nothing is read back, which is how quit
     * and put are sent.
     */
    public static void send(final OutputStream os, final String requestMessage) throws EBServiceException {
        TIOUtils.logger.info("###开始 发送文件指令(无返回) ：" + requestMessage);
        final String msg = TCommon.createCommonMsg(requestMessage);
        try {
            IOUtils.sendFully(os, msg);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        }
        TIOUtils.logger.info("###完成 发送文件指令(无返回)。");
    }

    /**
     * Reads one frame and decodes the body from raw bytes with the configured encoding. Unlike
     * recvMessage, it wraps every failure, including a non-numeric length field, in a service
     * exception.
     */
    public static String recvByteMessage(final InputStream is) throws EBServiceException {
        final String encoding = TCommon.getEncoding();
        try {
            final DataInputStream dis = new DataInputStream(is);
            // The first 10 bytes hold the frame length as decimal text, trimmed by read2String.
            // For example "0000000102" gives 102: 2 prefix bytes plus 100 body bytes.
            final String length = read2String(dis, 10, encoding);
            final int len = Integer.parseInt(length);
            final byte[] b2 = read(dis, 2);
            // The length counts the 2 prefix bytes, so the body is len - 2 bytes. A length below 2
            // makes read reject the negative count.
            final byte[] buff = read(dis, len - 2);
            final String xmlStr = kd.ebg.aqap.common.front.api.boot.utils.StringUtils.bytes2String(buff, encoding);
            TIOUtils.logger.info(
                    "##接收报文长度：" + length + ", 报体前两字节："
                            + kd.ebg.aqap.common.front.api.boot.utils.StringUtils.byte2String(b2) + String.format(
                            ResManager.loadKDString(", 报体内容：%s", "TIOUtils_15", "ebg-aqap-banks-sjb-cms", new Object[0]),
                            xmlStr));
            return xmlStr;
        } catch (Exception e) {
            TIOUtils.logger.error("", e);
            throw EBExceiptionUtil
                    .serviceException(
                            String.format(
                                    ResManager.loadKDString("接收数据异常:%s", "TIOUtils_16", "ebg-aqap-banks-sjb-cms",
                                            new Object[0]),
                                    e.getMessage()),
                            e);
        }
    }

    /**
     * Same frame layout as recvByteMessage, but the 2 prefix bytes and the body are decoded and
     * trimmed as text. A non-numeric length field escapes as NumberFormatException rather than a
     * service exception.
     */
    public static String recvMessage(final InputStream is) throws EBServiceException {
        final String encoding = TCommon.getEncoding();
        final DataInputStream dis = new DataInputStream(is);
        final String length = read2String(dis, 10, encoding);
        final int len = Integer.parseInt(length);
        final String str = read2String(dis, 2, encoding);
        final String xmlString = read2String(dis, len - 2, encoding);
        TIOUtils.logger.info("##接收报文长度：" + length + ", 报体前两字节：" + str + ", 报体内容：" + xmlString);
        return xmlString;
    }

    /**
     * Reads one frame and returns only its body bytes, undecoded and untrimmed, so chunk data
     * keeps its exact bytes. The 2 prefix bytes are read only to move past them.
     */
    private static byte[] recvFramedBytes(final InputStream is) throws EBServiceException {
        final DataInputStream dis = new DataInputStream(is);
        final int len = Integer.parseInt(read2String(dis, 10, TCommon.getEncoding()));
        read(dis, 2);
        return read(dis, len - 2);
    }

    /**
     * Reads exactly length bytes (fewer at end of stream), decodes them and trims surrounding
     * whitespace. An empty decode yields "". Failures other than service exceptions are reported
     * as an unsupported encoding.
     */
    private static String read2String(final DataInputStream dis, final int length, final String encoding)
            throws EBServiceException {
        String str = "";
        try {
            str = StringUtils.byteToString(read(dis, length), encoding);
            if (StringUtils.isEmpty(str)) {
                str = "";
            } else {
                str = str.trim();
            }
        } catch (EBServiceException ex) {
            throw ex;
        } catch (Exception e) {
            throw EBExceiptionUtil
                    .serviceException(String.format(ResManager.loadKDString("不支持%s字符编码", "TIOUtils_17",
                            "ebg-aqap-banks-sjb-cms", new Object[0]), encoding), e);
        }
        return str;
    }

    /**
     * Blocks until length bytes have arrived or the stream ends, because one read call may return
     * fewer bytes than asked. At end of stream it returns the shorter array and only logs the
     * shortfall, so callers get no exception for truncated data.
     */
    private static byte[] read(final DataInputStream dis, final int length) throws EBServiceException {
        if (length < 0) {
            throw EBExceiptionUtil
                    .serviceException(String.format(ResManager.loadKDString("接收数据异常:%s", "TIOUtils_16",
                            "ebg-aqap-banks-sjb-cms", new Object[0]), "目标读取长度:" + length));
        }
        // The scratch buffer is capped at 8192 bytes, so a large declared length does not allocate
        // a buffer of that size up front.
        final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
        final byte[] buf = new byte[Math.min(length, 8192)];
        int total = 0;
        try {
            while (total < length) {
                final int n = dis.read(buf, 0, Math.min(buf.length, length - total));
                if (n < 0) {
                    break;
                }
                out.write(buf, 0, n);
                total += n;
            }
            if (total - length != 0) {
                TIOUtils.logger.info("目标读取长度:" + length + ", 实际读取长度:" + total);
            }
        } catch (IOException e) {
            TIOUtils.logger.error("读取流失败, IOException", e);
            throw EBExceiptionUtil.serviceException(e);
        }
        return out.toByteArray();
    }

    /**
     * Finds "ok" anywhere in the reply and parses the rest as an int. "ok 2500" gives 2500, while
     * "ok" with nothing after it throws NumberFormatException. When "ok" is missing, the error
     * message carries the index -1 rather than the reply.
     */
    private static int getFileSize(final String recvMsg) throws EBServiceException {
        int size = 0;
        if (StringUtils.isEmpty(recvMsg)) {
            throw EBExceiptionUtil.serviceException(
                    ResManager.loadKDString("###[文件传输]获取文件大小失败", "TIOUtils_10", "ebg-aqap-banks-sjb-cms", new Object[0]));
        }
        final int index = recvMsg.indexOf("ok");
        if (index >= 0) {
            final String fileSize = recvMsg.substring(index + "ok".length()).trim();
            size = Integer.parseInt(fileSize);
            return size;
        }
        throw EBExceiptionUtil.serviceException(
                String.format(ResManager.loadKDString("###[文件传输]获取文件大小失败:%s", "TIOUtils_13", "ebg-aqap-banks-sjb-cms", new Object[0]),
                        index));
    }

    /**
     * Stricter variant of getFileSize: the reply must start with "ok", and the error message
     * quotes the whole reply.
     */
    private static int parseFileSize(String recvMsg) throws EBServiceException {
        int size = 0;
        if (StringUtils.isEmpty(recvMsg)) {
            throw EBExceiptionUtil
                    .serviceException(ResManager.loadKDString("###[文件传输]获取文件大小为空", "TIOUtils_0", "ebg-aqap-banks-sjb-cms", new Object[0]));
        }
        if (!recvMsg.startsWith("ok")) {
            throw EBExceiptionUtil.serviceException(String.format(
                    ResManager.loadKDString("###[文件传输]获取文件大小失败:%s", "TIOUtils_13", "ebg-aqap-banks-sjb-cms", new Object[0]), recvMsg));
        }
        final int index = recvMsg.indexOf("ok");
        final String fileSize = recvMsg.substring(index + "ok".length()).trim();
        size = Integer.parseInt(fileSize);
        return size;
    }

    /**
     * 从指定的本地路径获取响应文件
     */
    public static String downloadFileFromLocal(String fileName) throws EBServiceException {
        String downloadDir = RequestContextUtils.getBankParameterValue("DownloadDir");
        long waitingtime = 1000;
        try {
            Thread.sleep(waitingtime);
        } catch (InterruptedException e1) {
            Thread.currentThread().interrupt();
            throw EBExceiptionUtil.serviceException("", e1);
        }
        StringBuilder sb = new StringBuilder();
        final String dir = downloadDir;
        final File file = new File(dir, fileName);
        try (InputStreamReader fReader = new InputStreamReader(new FileInputStream(file), TCommon.getEncoding());
             BufferedReader reader = new BufferedReader(fReader)) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips "\n", "\r" or "\r\n", so every line ending becomes "\n". The
                // final terminator is removed just below: "a\r\nb\n" becomes "a\nb".
                sb.append(line).append("\n");
            }
            if (sb.length() > 0) {
                sb.delete(sb.length() - 1, sb.length());
            }
        } catch (FileNotFoundException ex) {
            throw EBExceiptionUtil.serviceException(
                    ResManager.loadKDString("未找到银行返回应答文件", "TIOUtils_11", "ebg-aqap-banks-sjb-cms", new Object[0]), ex);
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(
                    ResManager.loadKDString("读取银行返回应答文件出错", "TIOUtils_12", "ebg-aqap-banks-sjb-cms", new Object[0]), e);
        }
        return sb.toString();
    }

    /**
     * The close helpers do nothing for null and swallow any exception from close. They suit
     * cleanup paths where a close failure must not hide an earlier error.
     */
    public static void closeOutputStreamQuietly(final OutputStream output) {
        try {
            if (output != null) {
                output.close();
            }
        } catch (Exception e) {
        }
    }

    public static void closeInputStreamQuietly(final InputStream input) {
        try {
            if (input != null) {
                input.close();
            }
        } catch (Exception e) {
        }
    }

    public static void closeWriterQuietly(final Writer writer) {
        try {
            if (writer != null) {
                writer.close();
            }
        } catch (Exception e) {
        }
    }

    public static void closeReaderQuietly(final Reader reader) {
        try {
            if (reader != null) {
                reader.close();
            }
        } catch (Exception e) {
        }
    }

}
