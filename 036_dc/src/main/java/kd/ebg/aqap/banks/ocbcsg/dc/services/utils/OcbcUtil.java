/*
 * Provides the helpers for file exchange with this bank. They cover the local work directories,
 * writing and uploading payment files, and fetching acknowledgement and statement files over SFTP.
 * Each SFTP operation opens its own connection with openSftp and closes it in a finally block.
 * Host, port, user, password and paths come from the current request's bank parameters. Bank files
 * arrive in download, are found with listDownloaded, and are then moved by moveToDone into ack,
 * mt940 or mt942. isNeedPgp is checked on every write and read, so encryption follows the current
 * configuration.
 */
package kd.ebg.aqap.banks.ocbcsg.dc.services.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ocbcsg.dc.OcbcSgMetaDataImpl;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.utils.PgpUtil;
import kd.ebg.aqap.common.utils.sftp.SftpClientImp;

/**
 * 华侨银行（新加坡）的文件交换：付款文件写到本地后经 SFTP 上传到银行的上传目录；
 * 银行在下载目录放回执（付款文件名去掉 .txt 加 _ACK.txt）、日终对账单 MT940_yyyyMMdd.txt 与日间对账单 MT942_yyyyMMdd.txt。
 * 本地工作目录按客户与前置机分开（系统属性 ebg.ocbcsg.workdir，默认在临时目录下），其下：
 * upload 已生成的付款文件、download 刚下载未处理的银行文件、ack/mt940/mt942 已处理的银行文件。
 * 需要 PGP 时（is_need_pgp），付款文件用银行PGP公钥加密后再写到 upload、上传，银行文件下载后用客户PGP私钥及其密码解密再存到 download
 */
public class OcbcUtil {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(OcbcUtil.class);

    private static final String PROJECT = "ebg-aqap-banks-ocbcsg-dc";

    /**
     * Subdirectory names. ACK, MT940 and MT942 are also the doneDir values passed to fetchBankFile
     * and moveToDone.
     */
    public static final String UPLOAD = "upload";
    public static final String DOWNLOAD = "download";
    public static final String ACK = "ack";
    public static final String MT940 = "mt940";
    public static final String MT942 = "mt942";

    private static final String PAY_FILE_SUFFIX = ".txt";
    private static final String ACK_FILE_SUFFIX = "_ACK.txt";
    private static final DateTimeFormatter FILE_DATE = DateTimeFormatter.ofPattern("yyyyMMdd");

    /**
     * SFTP 连接和登录的超时（毫秒）
     */
    private static final int SFTP_TIMEOUT = 60 * 1000;

    /**
     * 把付款文件写到本地上传目录（需要 PGP 时写加密后的内容），返回文件路径
     */
    public static String writePayFile(String content, String fileName) {
        // The text is encoded with the request charset before any encryption.
        byte[] bytes = content.getBytes(getCharset());
        if (isNeedPgp()) {
            bytes = PgpUtil.encrypt(bytes, fileName, RequestContextUtils.getBankParameterValue(OcbcSgMetaDataImpl.ocbcsgPgpPubKey));
        }
        File file = new File(getWorkDir(UPLOAD), fileName);
        try {
            // Files.write truncates an existing file, so a reused batch ID overwrites the earlier
            // payment file.
            Files.write(file.toPath(), bytes);
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("写付款文件%s失败", "OcbcUtil_0", PROJECT), file.getPath()), e);
        }
        logger.info("付款文件已生成：" + file.getPath());
        return file.getPath();
    }

    /**
     * 把本地付款文件上传到银行 SFTP 的上传目录，上传完成返回 true
     */
    public static boolean sendPayFileToBank(String filePath) {
        File file = new File(filePath);
        byte[] content;
        try {
            // The file is read in full before connecting, so a read failure throws without opening
            // SFTP.
            content = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("读取付款文件%s失败", "OcbcUtil_1", PROJECT), filePath), e);
        }
        // openSftp throws when the connection fails; pay catches that and reports UNKNOWN.
        SftpClientImp sftp = openSftp();
        try {
            String uploadPath = bankParameter("ftp_upload_path", "/");
            sftp.mkdirIfDirNotExist(uploadPath);
            sftp.cd(uploadPath);
            // Uploaded under the local file's name, which is also the base of the acknowledgement
            // name.
            sftp.put(file.getName(), new ByteArrayInputStream(content));
            logger.info("付款文件已上传：" + file.getName());
            return true;
        } catch (IOException e) {
            logger.error("付款文件上传失败：" + file.getName(), e);
            return false;
        } finally {
            closeQuietly(sftp);
        }
    }

    /**
     * 调度下载银行文件到本地 download 目录：尚未取回回执的付款文件的回执，以及昨日、今日的 MT940 与 MT942；
     * 银行还没有放出的文件跳过
     */
    public static void downloadOcbcFile(String bankVersion) {
        List<String> fileNames = new ArrayList<>(16);
        // A payment file whose acknowledgement is not yet in ack is still pending, so its _ACK.txt
        // name is requested. An acknowledgement that sits unprocessed in download is requested
        // again.
        File[] payFiles = getWorkDir(UPLOAD).listFiles((dir, name) -> name.endsWith(PAY_FILE_SUFFIX));
        if (payFiles != null) {
            for (File payFile : payFiles) {
                String ackName = getAckFileName(payFile.getName());
                if (!new File(getWorkDir(ACK), ackName).exists()) {
                    fileNames.add(ackName);
                }
            }
        }
        // Yesterday's and today's statements; on 2025-03-05 this asks for MT940_20250304.txt,
        // MT942_20250304.txt, MT940_20250305.txt and MT942_20250305.txt.
        LocalDate today = LocalDate.now();
        for (LocalDate date : new LocalDate[]{today.minusDays(1), today}) {
            fileNames.add(getMt940FileName(date));
            fileNames.add(getMt942FileName(date));
        }
        logger.info(bankVersion + " 下载银行文件：" + fileNames);
        SftpClientImp sftp = openSftp();
        try {
            sftp.cd(bankParameter("ftp_download_path", "/"));
            for (String fileName : fileNames) {
                // get returns null for files the bank has not yet produced, and those are skipped.
                // An IOException from cd aborts the whole run.
                byte[] content = get(sftp, fileName);
                if (content != null) {
                    // The decrypted content replaces any file of the same name already in
                    // download.
                    write(new File(getWorkDir(DOWNLOAD), fileName), decryptIfNeeded(content));
                }
            }
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("下载银行文件失败：%s", "OcbcUtil_2", PROJECT), e.getMessage()), e);
        } finally {
            closeQuietly(sftp);
        }
    }

    /**
     * 取一个银行文件的内容：先找本地（待处理或已处理的目录），没有时从银行 SFTP 下载到本地 download 目录；都没有时为 null。
     * 日间对账单（mt942）当天还会变，总是从银行下载
     *
     * @param fileName 文件名
     * @param doneDir  已处理的目录，如 ack、mt940
     */
    public static String fetchBankFile(String fileName, String doneDir) {
        // For mt942 the array is empty, so the bank copy is always fetched. For other kinds,
        // download is checked before the done directory.
        for (String dir : MT942.equals(doneDir) ? new String[0] : new String[]{DOWNLOAD, doneDir}) {
            File file = new File(getWorkDir(dir), fileName);
            if (file.exists()) {
                return readFile(file);
            }
        }
        SftpClientImp sftp = openSftp();
        try {
            sftp.cd(bankParameter("ftp_download_path", "/"));
            byte[] content = get(sftp, fileName);
            if (content == null) {
                return null;
            }
            content = decryptIfNeeded(content);
            // Saving to download lets the next call find the file locally, except for mt942.
            write(new File(getWorkDir(DOWNLOAD), fileName), content);
            return new String(content, getCharset());
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("下载银行文件失败：%s", "OcbcUtil_2", PROJECT), e.getMessage()), e);
        } finally {
            closeQuietly(sftp);
        }
    }

    /**
     * download 目录中文件名以 prefix 开头、以 suffix 结尾的待处理文件
     */
    public static List<File> listDownloaded(String prefix, String suffix) {
        List<File> files = new ArrayList<>(8);
        File[] found = getWorkDir(DOWNLOAD).listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(suffix));
        if (found != null) {
            for (File file : found) {
                files.add(file);
            }
        }
        // Sorted by name, so dated names come in date order; MT940_20250304.txt comes before
        // MT940_20250305.txt.
        files.sort((a, b) -> a.getName().compareTo(b.getName()));
        return files;
    }

    /**
     * 处理完的文件移到已处理目录（同名覆盖）
     */
    public static void moveToDone(File file, String doneDir) {
        try {
            // REPLACE_EXISTING lets a file downloaded again replace the processed copy.
            Files.move(file.toPath(), new File(getWorkDir(doneDir), file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("移动文件%s失败", "OcbcUtil_3", PROJECT), file.getPath()), e);
        }
    }

    public static String readFile(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), getCharset());
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("读取文件%s失败", "OcbcUtil_4", PROJECT), file.getPath()), e);
        }
    }

    public static String getAckFileName(String payFileName) {
        // Removes one .txt suffix before appending _ACK.txt, so both B1.txt and B1 give
        // B1_ACK.txt.
        String base = payFileName.endsWith(PAY_FILE_SUFFIX) ? payFileName.substring(0, payFileName.length() - PAY_FILE_SUFFIX.length()) : payFileName;
        return base + ACK_FILE_SUFFIX;
    }

    public static String getMt940FileName(LocalDate date) {
        return "MT940_" + date.format(FILE_DATE) + ".txt";
    }

    public static String getMt942FileName(LocalDate date) {
        return "MT942_" + date.format(FILE_DATE) + ".txt";
    }

    /**
     * 本客户、本前置机的本地工作子目录，不存在时创建
     */
    public static File getWorkDir(String sub) {
        EBContext context = EBContext.getContext();
        // The base is the ebg.ocbcsg.workdir property, or else ebg-ocbcsg under java.io.tmpdir.
        // Custom ID, bank login ID and sub follow, as in base/T1/L1/upload.
        String base = System.getProperty("ebg.ocbcsg.workdir", new File(System.getProperty("java.io.tmpdir"), "ebg-ocbcsg").getPath());
        // Without a context, both levels become "default".
        File dir = new File(new File(new File(base, safe(context == null ? null : context.getCustomID())),
                safe(context == null ? null : context.getBankLoginID())), sub);
        // mkdirs also creates missing parents. If the directory is absent and mkdirs returns
        // false, the method throws.
        if (!dir.exists() && !dir.mkdirs()) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("创建目录%s失败", "OcbcUtil_5", PROJECT), dir.getPath()));
        }
        return dir;
    }

    public static Charset getCharset() {
        String charset = RequestContextUtils.getCharset();
        // A missing or blank charset falls back to UTF-8, while an unsupported name makes
        // Charset.forName throw.
        return charset == null || charset.trim().isEmpty() ? Charset.forName("UTF-8") : Charset.forName(charset.trim());
    }

    /**
     * 文件是否需要 PGP 加解密（前置机配置 is_need_pgp，未配置时为是）
     */
    private static boolean isNeedPgp() {
        String needPgp = RequestContextUtils.getBankParameterValue(OcbcSgMetaDataImpl.needPgp);
        // PGP stays on unless the value is non-blank and not "true". For example, "false" or "no"
        // turns it off, while "" or "TRUE" keeps it on.
        return needPgp == null || needPgp.trim().isEmpty() || "true".equalsIgnoreCase(needPgp.trim());
    }

    /**
     * 需要 PGP 时用客户PGP私钥及其密码解密银行文件
     */
    private static byte[] decryptIfNeeded(byte[] content) {
        if (!isNeedPgp()) {
            return content;
        }
        return PgpUtil.decrypt(content, RequestContextUtils.getBankParameterValue(OcbcSgMetaDataImpl.customPgpPriKey),
                RequestContextUtils.getBankParameterValue(OcbcSgMetaDataImpl.customPgpPriKeyPd));
    }

    private static SftpClientImp openSftp() {
        String host = bankParameter("ip", null);
        // The port defaults to 22. A non-numeric value makes Integer.parseInt throw before any
        // connection is attempted.
        String port = bankParameter("exchangePort", "22");
        SftpClientImp sftp = new SftpClientImp(host, Integer.parseInt(port.trim()), bankParameter("ebg_ftp_user_name", ""),
                bankParameter("ebg_ftp_password", ""), SFTP_TIMEOUT);
        try {
            sftp.open();
        } catch (IOException e) {
            // The client is closed before the failure is rethrown with the host and port.
            closeQuietly(sftp);
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("连接银行SFTP服务器%1$s:%2$s失败：%3$s", "OcbcUtil_7", PROJECT), host, port, e.getMessage()), e);
        }
        return sftp;
    }

    /**
     * 读取银行文件，文件不存在时为 null
     */
    private static byte[] get(SftpClientImp sftp, String fileName) {
        // Any IOException, including a missing file, is logged at info level and turned into null,
        // which callers treat as not yet available.
        try (InputStream in = sftp.get(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            logger.info("银行文件" + fileName + "尚不可取：" + e.getMessage());
            return null;
        }
    }

    private static void write(File file, byte[] content) {
        try {
            Files.write(file.toPath(), content);
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("保存文件%s失败", "OcbcUtil_8", PROJECT), file.getPath()), e);
        }
    }

    private static String bankParameter(String key, String defaultValue) {
        String value = RequestContextUtils.getBankParameterValue(key);
        // Blank values fall back to the default, and other values are trimmed.
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }

    private static String safe(String name) {
        // Characters other than letters, digits, _, . and - become _, so "a b/c" gives "a_b_c".
        // Null or empty gives "default".
        return name == null || name.isEmpty() ? "default" : name.replaceAll("[^A-Za-z0-9_.-]", "_");
    }

    private static void closeQuietly(SftpClientImp sftp) {
        try {
            sftp.close();
        } catch (IOException e) {
            // Close failures are only logged, so they never replace the operation's result or
            // exception.
            logger.error("关闭SFTP连接失败", e);
        }
    }

    private OcbcUtil() {
    }
}
