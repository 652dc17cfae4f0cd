/*
 * Turns a bank result file into a flat field array in two stages. FileDownloader performs one
 * request and response round with the proxy through the framework's exchange, and splitRecords
 * cuts the returned text into trimmed fields. getDetailRspRecords links the two: it rejects an
 * empty name before any traffic and replaces a null path with an empty string. Each call builds
 * its own FileDownloader, so downloads share only the static logger. Record boundaries are lost in
 * the result, so callers must know the per-record field count to index it.
 */
package kd.ebg.aqap.banks.abc.dc.ext;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.communication.IConnection;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.AbstractBankXmlImpl;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

import org.jdom.Element;

/**
 * 读取农行以文件返回的明细（应答中的 BatchFileName）：经金蝶代理程序从前置机取文件内容，
 * 文件每行一条记录，字段以 "|" 分隔（行尾的 "|" 可有可无），返回所有记录的字段按顺序排成的一维数组，
 * 第 i 条记录的第 j 个字段在 i * 字段数 + j。
 * 代理程序报文为 simulator：head 中 bizType=downloadFile，body/reqPara 中 fileName、filePath；
 * 应答 head/rspcode 与 body/rspPara/status/code 均为 BIZ_SUCCESS 时 body/rspPara/fileContent 为文件内容。
 */
public class ResponseFileUtils {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(ResponseFileUtils.class);

    private static final String PROJECT = "ebg-aqap-banks-abc-dc";

    /**
     * Public so callers can split with the same separator; splitRecords also strips one trailing
     * occurrence of it per line.
     */
    public static final String FIELD_SEPARATOR = "|";

    /**
     * The class holds static helpers only and cannot be instantiated.
     */
    private ResponseFileUtils() {
    }

    /**
     * @param fileName 银行返回的文件名
     * @param filePath 文件在前置机上的目录，空串为代理程序的默认下载目录
     * @return 所有记录的字段
     */
    public static String[] getDetailRspRecords(String fileName, String filePath) {
        if (StringUtils.isEmpty(fileName)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回的文件名为空",
                    "ResponseFileUtils_0", PROJECT, new Object[0]));
        }
        // Only the name is trimmed; the path is passed through as given.
        String content = new FileDownloader().download(fileName.trim(), filePath == null ? "" : filePath);
        return splitRecords(content);
    }

    /**
     * 按行、按 "|" 拆分文件内容，空行跳过
     */
    public static String[] splitRecords(String content) {
        List<String> fields = new ArrayList<>(64);
        // A null input yields an empty array. An empty string does too, because its single blank
        // line is skipped below.
        if (content == null) {
            return new String[0];
        }
        // The alternation tries \r\n before \n and \r, so Windows, Unix and old Mac line ends each
        // end exactly one line; any blank line that still appears is dropped.
        String[] lines = content.split("\r\n|\n|\r");
        for (String line : lines) {
            if (line.trim().isEmpty()) {
                continue;
            }
            // Only one trailing separator is removed: "a|b|" becomes "a|b", while "a|b||" keeps
            // "a|b|".
            String record = line.endsWith(FIELD_SEPARATOR) ? line.substring(0, line.length() - 1) : line;
            // Every field is trimmed. All records must yield the same number of fields, or the
            // index i * count + j shifts for every later record.
            for (String field : StringUtils.split(record, FIELD_SEPARATOR)) {
                fields.add(field.trim());
            }
        }
        return fields.toArray(new String[0]);
    }

    /**
     * 与金蝶代理程序的一次文件下载交互
     */
    private static class FileDownloader extends AbstractBankXmlImpl {

        private static final String DOWNLOAD_FILE = "downloadFile";
        private static final String BIZ_SUCCESS = "BIZ_SUCCESS";

        String download(String fileName, String filePath) {
            logger.info("从金蝶代理程序下载农行文件：" + fileName);
            // The four stage constants come from AbstractBankXmlImpl. pack is passed as the
            // request supplier and parse as the response handler, so the string returned here is
            // whatever parse returns.
            return exchange(new int[]{PROXY_PROCESS_PACK, PROXY_PROCESS_CONNECTION, PROXY_PROCESS_CONNECTED, PROXY_PROCESS_PARSE},
                    () -> pack(fileName, filePath), this::parse);
        }

        private String pack(String fileName, String filePath) {
            // One timestamp feeds both reqDate and reqTime, so the pair cannot straddle midnight.
            LocalDateTime now = LocalDateTime.now();
            Element simulator = JDomUtils.createRoot("simulator");
            Element head = JDomUtils.addChild(simulator, "head");
            JDomUtils.addChild(head, "reqDate", now.format(DateTimeFormatter.ofPattern("yyyyMMdd")));
            JDomUtils.addChild(head, "reqTime", now.format(DateTimeFormatter.ofPattern("HHmmss")));
            JDomUtils.addChild(head, "bizType", DOWNLOAD_FILE);
            JDomUtils.addChild(head, "sequence", Sequence.genSequence());
            Element reqPara = JDomUtils.addChild(JDomUtils.addChild(simulator, "body"), "reqPara");
            JDomUtils.addChild(reqPara, "fileName", fileName);
            JDomUtils.addChild(reqPara, "filePath", filePath);
            // The request is serialized with the request charset, the same one parse uses to read
            // the answer.
            return JDomUtils.root2String(simulator, RequestContextUtils.getCharset());
        }

        private String parse(String rspStr) {
            Element simulator = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
            Element head = JDomUtils.getChildElementNotNull(simulator, "head");
            String rspCode = JDomUtils.getChildTextTrim(head, "rspcode");
            // The head code is checked first. A missing rspcode is null, fails the equals, and
            // appears in the error text.
            if (!BIZ_SUCCESS.equals(rspCode)) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("代理程序下载文件异常：%1$s,%2$s",
                        "ResponseFileUtils_1", PROJECT, new Object[0]), rspCode, JDomUtils.getChildTextNullAsBlank(head, "rspMsg")));
            }
            Element rspPara = JDomUtils.getChildElementNotNull(JDomUtils.getChildElementNotNull(simulator, "body"), "rspPara");
            Element status = JDomUtils.getChildElementNotNull(rspPara, "status");
            String code = JDomUtils.getChildTextTrim(status, "code");
            // Success in the head alone is not enough: body/rspPara/status must also report
            // BIZ_SUCCESS before the content is taken.
            if (!BIZ_SUCCESS.equals(code)) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("代理程序下载文件失败：%1$s,%2$s",
                        "ResponseFileUtils_2", PROJECT, new Object[0]), code, JDomUtils.getChildTextNullAsBlank(status, "msg")));
            }
            // A missing fileContent becomes an empty string, which splitRecords turns into an
            // empty array rather than an error.
            String content = rspPara.getChildText("fileContent");
            return content == null ? "" : content;
        }

        @Override
        public IConnection getConnection(ConnectionFactory factory) {
            // Routes this exchange through the factory's front-proxy connection.
            return getFrontProxyConnection(factory);
        }

        @Override
        public String getBizCode() {
            // Same value as the bizType sent in the request head.
            return DOWNLOAD_FILE;
        }

        @Override
        public String getBizDesc() {
            return ResManager.loadKDString("代理程序下载文件", "ResponseFileUtils_3", PROJECT, new Object[0]);
        }
    }
}
