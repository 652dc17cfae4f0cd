/*
 * Builds and reads the ap/head/body XML messages exchanged with the bank for the transactions in
 * this package. createCommonHead fills the shared head from the request context and the current
 * clock, and leaves an empty body. Each caller fills that body, then createMsg serialises it in
 * the context charset and adds the transport prefix. On the way back, parseRoot drops the prefix
 * by starting at the first '<'. toInt and parseRecords then turn the counted, pipe-separated row
 * lists of list-type replies into a grid of trimmed strings.
 */
package kd.ebg.aqap.banks.hsb.dc;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.DateTimeUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;

import org.jdom.Element;

/**
 * 徽商银行请求报文组装
 * 报文为 10位长度 + 2位标志（00 明文）+ XML，见 HSBUtils.getHSBFileContent；XML 根节点为 ap，下含 head、body。
 */
public class HSB_DC_Packer {

    /**
     * 组装 ap 根节点及公共报文头，并挂上空的 body 供各交易填写
     *
     * @param trCode   交易码
     * @param reqNo    请求流水号
     * @param fileFlag 文件标志：0 无文件，1 数据在文件中
     */
    public static Element createCommonHead(String trCode, String reqNo, String fileFlag) {
        Element ap = JDomUtils.createRoot("ap");
        Element head = JDomUtils.addChild(ap, "head");
        // One Date is taken so that tr_acdt and tr_time describe the same instant; two separate
        // clock reads could straddle midnight and give a date and time that never coincided.
        Date now = new Date();
        JDomUtils.addChild(head, "tr_code", trCode); // 交易码
        // A missing corp number parameter is sent as an empty element instead of failing here.
        JDomUtils.addChild(head, "corp_no", nullAsBlank(RequestContextUtils.getBankParameterValue(HsbDcMetaDataImpl.CORP_NO))); // 客户号
        JDomUtils.addChild(head, "req_no", nullAsBlank(reqNo)); // 请求流水号
        JDomUtils.addChild(head, HSBUtils.SERIAL_NO, ""); // 银行流水号，请求时为空
        JDomUtils.addChild(head, "tr_acdt", DateTimeUtils.format(now, "yyyyMMdd")); // 交易日期
        JDomUtils.addChild(head, "tr_time", DateTimeUtils.format(now, "HHmmss")); // 交易时间
        JDomUtils.addChild(head, "channel", "5"); // 渠道：银企直连
        JDomUtils.addChild(head, "file_flag", nullAsBlank(fileFlag)); // 文件标志
        JDomUtils.addChild(head, "reserved", ""); // 保留
        // The body stays empty; callers look it up with getChild("body") and append their own
        // fields before calling createMsg.
        JDomUtils.addChild(ap, "body");
        return ap;
    }

    /**
     * 把 ap 报文转为发送给银行的报文：XML 前加10位长度与明文标志
     */
    public static String createMsg(Element ap) {
        // Serialised with the same context charset that parseRoot uses to read replies, so both
        // directions agree on encoding.
        String xml = JDomUtils.root2String(ap, RequestContextUtils.getCharset());
        return HSBUtils.getHSBFileContent(xml, false);
    }

    /**
     * 去掉应答的长度与标志，解析出 ap 根节点
     */
    public static Element parseRoot(String rspStr) {
        if (StringUtils.isEmpty(rspStr)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回报文为空",
                    "HSB_DC_Packer_0", "ebg-aqap-banks-hsb-dc", new Object[0]));
        }
        // Everything before the first '<' is treated as the length and flag prefix and dropped,
        // e.g. "0000000120" + "00" + "<ap>..." is parsed from "<ap>". A reply with no '<' at all
        // is rejected with its full text in the message.
        int start = rspStr.indexOf('<');
        if (start < 0) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回报文不是XML：%s",
                    "HSB_DC_Packer_1", "ebg-aqap-banks-hsb-dc", new Object[0]), rspStr));
        }
        return JDomUtils.string2Root(rspStr.substring(start), RequestContextUtils.getCharset());
    }

    /**
     * 按 "|" 拆分的记录：首行为字段名，从第二行起按记录数、字段数分组，各字段去掉首尾空白（含换行）
     */
    public static String[][] parseRecords(String content, int recordNum, int fieldNum) {
        // The first fieldNum tokens form the header row and are skipped, so record i, field j is
        // token (i+1)*fieldNum+j. E.g. with fieldNum 3 and recordNum 2, tokens 3..5 and 6..8
        // become the two rows, and at least 9 tokens are needed.
        String[] all = StringUtils.split(content, "|");
        int available = all == null ? 0 : all.length;
        // The product is computed in long so that a huge count from the reply cannot overflow int
        // and slip past the size check. recordNum 0 still needs the header tokens and yields an
        // empty array. Tokens beyond the needed count are ignored.
        if (recordNum < 0 || fieldNum <= 0 || ((long) recordNum + 1L) * fieldNum > available) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回的记录数%1$s或字段数%2$s与返回内容不一致",
                    "HSB_DC_Packer_2", "ebg-aqap-banks-hsb-dc", new Object[0]), recordNum, fieldNum));
        }
        String[][] records = new String[recordNum][fieldNum];
        for (int i = 0; i < recordNum; i++) {
            for (int j = 0; j < fieldNum; j++) {
                // Rows are split only on '|', so the line break ending a row lands inside a
                // neighbouring token; trim removes it.
                records[i][j] = all[(i + 1) * fieldNum + j].trim();
            }
        }
        return records;
    }

    /**
     * 数字文本转 int，空时为 -1
     */
    public static int toInt(String text) {
        // Blank text gives -1 rather than 0. Callers test recordNum <= 0, so a missing count and a
        // zero count take the same no-records path.
        if (StringUtils.isEmpty(text) || text.trim().isEmpty()) {
            return -1;
        }
        try {
            // Non-numeric text is not defaulted; it is raised as a service error that keeps the
            // original text and cause.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回的数字格式错误：%s",
                    "HSB_DC_Packer_3", "ebg-aqap-banks-hsb-dc", new Object[0]), text), e);
        }
    }

    /**
     * Lets absent head values become empty elements instead of passing null to addChild.
     */
    private static String nullAsBlank(String value) {
        return value == null ? "" : value;
    }
}
