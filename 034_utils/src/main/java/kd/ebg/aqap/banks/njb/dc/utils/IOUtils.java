/*
 * Exchanges bank data through a local directory given by the bank parameter file_dir. One method
 * writes an outgoing text file there. Another waits a configured delay, then reads a reply file
 * back as one string, after confirming the resolved file lies inside that directory. A small
 * helper builds a length-prefixed string.
 */
package kd.ebg.aqap.banks.njb.dc.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

/**
 * 南京银行文件操作
 */
public class IOUtils {
    private static final EBGLogger log = EBGLogger.getInstance().getLogger(IOUtils.class);

    /**
     * 获取返回数据
     *
     * @param fileName
     * @return String
     * @throws EBServiceException:
     */
    public static String downloadFileFromLocal(String fileName) throws EBServiceException {
        //读取的文件路径：
        String downloadDir = RequestContextUtils.getParameter().getBankParameter("file_dir");
        // file_timeout must be a whole number of milliseconds. A missing or non-numeric value
        // makes Long.parseLong throw NumberFormatException before any file access.
        String file_timeout = RequestContextUtils.getParameter().getBankParameter("file_timeout");
        log.info("文件参数读取时间：" + file_timeout);
        //等待时间：
        long waitingtime = Long.parseLong(file_timeout);
        try {
            // The thread sleeps for the full delay before every read, even if the file already
            // exists. An interrupt is rethrown as a service exception.
            Thread.currentThread().sleep(waitingtime);
        } catch (InterruptedException e) {
            throw EBExceiptionUtil.serviceException(e);
        }
        //读取文件并封装函数
        StringBuilder sb = new StringBuilder();
        String dir = downloadDir;
        System.out.println("开始读文件：" + System.currentTimeMillis());
        File file = new File(dir, fileName);
        try {
            // Both paths are canonicalized, so a name such as "../x" that resolves outside
            // file_dir is refused with the same not-found message used for a missing file.
            if (!isInsideDir(new File(dir, "."), file)) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("未找到银行返回应答文件", "IOUtils_1", "ebg-aqap-banks-njb-dc", new Object[0]), new FileNotFoundException(fileName));
            }
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(e);
        }
        // The file is decoded with the request context charset. Closing the reader in
        // try-with-resources also closes the file stream.
        try (InputStreamReader fReader = new InputStreamReader(new FileInputStream(file), RequestContextUtils.getCharset())) {
            BufferedReader reader = new BufferedReader(fReader);
            String line = null;
            try {
                while ((line = reader.readLine()) != null) {
                    // Each line is ended with "\n" whatever the file's own line endings were, so
                    // "\r\n" files come back with "\n".
                    sb.append(line).append("\n");
                }
            } catch (IOException e) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("读取银行返回应答文件出错", "IOUtils_0", "ebg-aqap-banks-njb-dc", new Object[0]), e);
            }
            // Removes the "\n" appended after the last line, so the result carries no trailing
            // newline.
            sb.delete(sb.length() - 1, sb.length());
            return sb.toString();
        } catch (FileNotFoundException e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("未找到银行返回应答文件", "IOUtils_1", "ebg-aqap-banks-njb-dc", new Object[0]), e);
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    /**
     * 上传文本文件
     *
     * @param fileName 文件名称
     * @param fileText 文件内容
     */
    public static void uploadFileFromLocal(String fileName, String fileText) throws EBServiceException {
        //文件上传主目录:不要带文件名称全路径
        String dir = RequestContextUtils.getParameter().getBankParameter("file_dir");
        // FileWriter replaces any existing file of that name and encodes with the platform default
        // charset.
        String filePath = dir + File.separator + fileName;
        log.info("要发送的文件路径：" + filePath);
        File file = new File(filePath);
        FileWriter fw = null;
        try {
            fw = new FileWriter(file);
            fw.write(fileText);
            fw.flush();
        } catch (IOException e) {
            log.error("往目录写入文件失败:" + e);
            throw EBExceiptionUtil.serviceException(e);
        } finally {
            if (null != fw) {
                try {
                    // A failure while closing is ignored, because the content has already been
                    // flushed.
                    fw.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static boolean isInsideDir(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The separator stops a sibling with a longer name from matching. With base "/data/in",
        // the prefix is "/data/in/", so "/data/inbox/a" is rejected while "/data/in/a" passes.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }

    public static String formatString(String str) {
        // The prefix counts the text plus the two-character "00" marker, right-aligned in ten
        // characters padded with spaces. For "abc", that gives nine spaces, then "5", then
        // "00abc". Length here is counted in characters, not bytes.
        return String.format("%10d", str.length() + 2) + "00" + str;
    }
}
