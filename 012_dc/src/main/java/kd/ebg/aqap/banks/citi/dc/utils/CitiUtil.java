/*
 * Handles file names, the local pay file and the SFTP transfers for the bank. Each public SFTP
 * operation opens its own connection through openSftp and closes it in a finally block, so no
 * connection is kept between calls. Bank parameters and the charset are read from the request
 * context on every call, so these methods need the current request's context. One charset, UTF-8
 * when none is set, both encodes the pay file and decodes files read back. A file that is not on
 * the server yet is left out of the returned map instead of raising an error.
 */
package kd.ebg.aqap.banks.citi.dc.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.citi.dc.CitiMetaDataImpl;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.utils.PgpUtil;
import kd.ebg.aqap.common.utils.sftp.SftpClientImp;

import org.apache.sshd.sftp.common.SftpConstants;
import org.apache.sshd.sftp.common.SftpException;

/**
 * 与花旗银行的文件交换：付款文件先写到本地工作目录，再上传到银行 SFTP；银行把付款状态报告和对账单放在同一 SFTP 目录，按文件名读取。
 * SFTP 连接取银企连接参数：ip、exchangePort、ebg_ftp_user_name、ebg_ftp_password，目录为 ebg_ftp_path（空时为登录后的默认目录），
 * 超时为 timeout（分钟）。文件名：付款文件 前缀（pay_file_name）+ 银行批次流水号 + ".xml"，其状态报告为 付款文件名去掉 ".xml" + "_STS.xml"，
 * 对账单为 "STMT_" + 账号 + "_" + yyyyMMdd + ".xml"。
 * 需要 PGP 时（is_need_pgp），付款文件用花旗银行PGP公钥加密后再写到本地、上传，银行文件用客户PGP私钥及其密码解密后再解析。
 */
public class CitiUtil {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(CitiUtil.class);

    private static final String PROJECT = "ebg-aqap-banks-citi-dc";

    /**
     * Used both to build names and to strip the suffix in getStatusFileName, so the two names stay
     * in step.
     */
    private static final String XML_SUFFIX = ".xml";

    private CitiUtil() {
    }

    /**
     * 付款文件名：前缀 + 银行批次流水号 + ".xml"
     */
    public static String getPayFileName(String bankBatchSeqID) {
        String prefix = RequestContextUtils.getBankParameterValue(CitiMetaDataImpl.pay_file_name);
        // The prefix is trimmed but the batch id is used as given: prefix " KD_ " with id 123
        // gives KD_123.xml.
        return (prefix == null ? "" : prefix.trim()) + bankBatchSeqID + XML_SUFFIX;
    }

    /**
     * 付款状态报告（pain.002）的文件名
     */
    public static String getStatusFileName(String bankBatchSeqID) {
        String payFileName = getPayFileName(bankBatchSeqID);
        // Replaces the last four characters: KD_123.xml becomes KD_123_STS.xml.
        return payFileName.substring(0, payFileName.length() - XML_SUFFIX.length()) + "_STS" + XML_SUFFIX;
    }

    /**
     * 账户某日对账单（camt.053）的文件名
     */
    public static String getStatementFileName(String accNo, LocalDate date) {
        // Account 1762300101 on a given day gives STMT_1762300101_ followed by that day as
        // yyyyMMdd and .xml.
        return "STMT_" + accNo + "_" + date.format(DateTimeFormatter.ofPattern("yyyyMMdd")) + XML_SUFFIX;
    }

    /**
     * 文件是否需要 PGP 加解密（银企连接参数 is_need_pgp，默认是）
     */
    public static boolean isNeedPgp() {
        String value = RequestContextUtils.getBankParameterValue(CitiMetaDataImpl.needPgp);
        // A missing or blank value turns PGP on; any other value except true, with case ignored
        // and spaces trimmed (false, yes, 1), turns it off.
        return StringUtils.isEmpty(value) || "true".equalsIgnoreCase(value.trim());
    }

    /**
     * 把付款文件写到本地工作目录（需要 PGP 时写加密后的内容），返回文件的绝对路径
     */
    public static String writePayFile(String content, String fileName) {
        // The text is encoded with the request charset first; encryption then works on those
        // bytes, and the file name is passed to PgpUtil as well.
        byte[] bytes = content.getBytes(getCharset());
        if (isNeedPgp()) {
            bytes = PgpUtil.encrypt(bytes, fileName, RequestContextUtils.getBankParameterValue(CitiMetaDataImpl.citiPgpPubKey));
        }
        // One directory per customer id under the JVM temp directory; writing the same file name
        // again replaces the earlier file.
        File dir = new File(System.getProperty("java.io.tmpdir"), "ebg" + File.separator + "citi" + File.separator
                + RequestContextUtils.getCustomId() + File.separator + "pay");
        try {
            // Does nothing when the directories already exist.
            Files.createDirectories(dir.toPath());
            File file = new File(dir, fileName);
            Files.write(file.toPath(), bytes);
            logger.info("花旗付款文件已生成：" + file.getAbsolutePath());
            return file.getAbsolutePath();
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("生成付款文件失败：%s",
                    "CitiUtil_0", PROJECT, new Object[0]), e.getMessage()), e);
        }
    }

    /**
     * 把本地付款文件上传到银行 SFTP 目录；本地文件不存在时返回 false，上传出错时抛出异常
     */
    public static boolean sendPayFileToBank(String filePath) {
        File file = new File(filePath);
        // A path that is missing or points to a directory returns false before any connection is
        // opened.
        if (!file.isFile()) {
            logger.info("花旗付款文件不存在：" + filePath);
            return false;
        }
        SftpClientImp sftp = openSftp();
        try {
            String dir = getSftpPath();
            if (!StringUtils.isEmpty(dir)) {
                // An empty path uploads into the login directory; otherwise the remote directory
                // is created when missing and entered.
                sftp.mkdirIfDirNotExist(dir);
                sftp.cd(dir);
            }
            // The whole file is read into memory, and the remote name is the local file's base
            // name, matching what getStatusFileName later derives.
            sftp.put(file.getName(), new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
            logger.info("花旗付款文件已上传至SFTP：" + file.getName());
            return true;
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("付款文件上传SFTP失败：%s",
                    "CitiUtil_1", PROJECT, new Object[0]), e.getMessage()), e);
        } finally {
            close(sftp);
        }
    }

    /**
     * 从银行 SFTP 目录读取文件，返回 文件名 -> 内容；银行还没有放的文件不在结果中
     */
    public static Map<String, String> readFilesFromBank(List<String> fileNames) {
        Map<String, String> contents = new LinkedHashMap<>(16);
        // An empty list returns an empty map without connecting.
        if (fileNames.isEmpty()) {
            return contents;
        }
        SftpClientImp sftp = openSftp();
        try {
            String dir = getSftpPath();
            if (!StringUtils.isEmpty(dir)) {
                // Unlike upload, no directory is created; if it is missing, cd fails and the read
                // is reported as a service exception.
                sftp.cd(dir);
            }
            for (String fileName : fileNames) {
                // Files are read one after another on the same connection; any failure other than
                // a missing file stops the whole call and returns nothing.
                String content = readFile(sftp, fileName);
                if (content != null) {
                    contents.put(fileName, content);
                }
            }
            return contents;
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("从SFTP读取银行文件失败：%s",
                    "CitiUtil_2", PROJECT, new Object[0]), e.getMessage()), e);
        } finally {
            close(sftp);
        }
    }

    private static String readFile(SftpClientImp sftp, String fileName) throws IOException {
        // try-with-resources closes the remote stream even when reading or decryption fails.
        try (InputStream in = sftp.get(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            byte[] content = out.toByteArray();
            // Decrypts with the customer private key and its password before decoding, so the
            // bytes are text only after this step.
            if (isNeedPgp()) {
                content = PgpUtil.decrypt(content, RequestContextUtils.getBankParameterValue(CitiMetaDataImpl.customPgpPriKey),
                        RequestContextUtils.getBankParameterValue(CitiMetaDataImpl.customPgpPriKeyPd));
            }
            return new String(content, getCharset());
        } catch (SftpException e) {
            // Only the no-such-file status turns into null; other SFTP statuses are rethrown and
            // become a service exception in the caller.
            if (e.getStatus() == SftpConstants.SSH_FX_NO_SUCH_FILE) {
                logger.info("银行SFTP上还没有文件：" + fileName);
                return null;
            }
            throw e;
        }
    }

    private static SftpClientImp openSftp() {
        String host = RequestContextUtils.getBankParameterValue("ip");
        String port = RequestContextUtils.getBankParameterValue("exchangePort");
        String timeout = RequestContextUtils.getBankParameterValue("timeout");
        // The setting is in minutes and the timeout in milliseconds: 5 gives 300000, and a blank
        // value gives 60000; text that is not a number throws NumberFormatException.
        int timeoutMillis = (StringUtils.isEmpty(timeout) ? 1 : Integer.parseInt(timeout.trim())) * 60 * 1000;
        // The port parameter must be present and numeric, or parsing fails before any connection
        // is made.
        SftpClientImp sftp = new SftpClientImp(host, Integer.parseInt(port.trim()),
                RequestContextUtils.getBankParameterValue("ebg_ftp_user_name"),
                RequestContextUtils.getBankParameterValue("ebg_ftp_password"), timeoutMillis);
        try {
            sftp.open();
        } catch (IOException e) {
            // The half-opened client is closed before the failure is reported.
            close(sftp);
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("连接花旗银行SFTP失败：%s",
                    "CitiUtil_4", PROJECT, new Object[0]), e.getMessage()), e);
        }
        return sftp;
    }

    private static String getSftpPath() {
        String path = RequestContextUtils.getBankParameterValue("ebg_ftp_path");
        return path == null ? "" : path.trim();
    }

    private static Charset getCharset() {
        String charset = RequestContextUtils.getCharset();
        // An unknown charset name makes Charset.forName throw.
        return Charset.forName(StringUtils.isEmpty(charset) ? "UTF-8" : charset);
    }

    private static void close(SftpClientImp sftp) {
        try {
            // Close failures are only logged, so they never replace the result or the exception
            // from the operation itself.
            sftp.close();
        } catch (Exception e) {
            logger.error("关闭SFTP连接失败", e);
        }
    }
}
