package kd.ebg.aqap.banks.bbgb.cms.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.ebg.aqap.common.core.utils.JDomUtils;

import org.jdom.Element;

/**
 * Builds the ap root of a CMS request: the common head (transaction code, request number, date and
 * time, channel, file flag) and an empty body that each service fills.
 */
public class TPacker {

    /** 渠道：银企直连 */
    public static final String CHANNEL = "5";

    /**
     * Only static helpers; no instances.
     */
    private TPacker() {
    }

    /**
     * 报文头，无文件（file_flag 0）
     *
     * @param trCode 交易码
     * @param reqNo  请求流水号
     */
    public static Element createCommonHead(String trCode, String reqNo) {
        // File flag "0" means the records travel inside the message.
        return createCommonHead(trCode, reqNo, "0");
    }

    /**
     * 报文头
     *
     * @param trCode   交易码
     * @param reqNo    请求流水号
     * @param fileFlag 文件标志：0 数据在报文中，1 数据在文件中
     */
    public static Element createCommonHead(String trCode, String reqNo, String fileFlag) {
        // One timestamp feeds both tr_acdt and tr_time, so they agree.
        LocalDateTime now = LocalDateTime.now();
        Element ap = JDomUtils.createRoot("ap");
        Element head = JDomUtils.addChild(ap, "head");
        JDomUtils.addChild(head, "tr_code", trCode);//交易码
        JDomUtils.addChild(head, "cms_corp_no", "");//CMS客户号
        JDomUtils.addChild(head, "req_no", reqNo == null ? "" : reqNo);//请求流水号
        JDomUtils.addChild(head, "serial_no", "");//银行流水号，请求时为空
        JDomUtils.addChild(head, "tr_acdt", now.format(DateTimeFormatter.ofPattern("yyyyMMdd")));//交易日期
        JDomUtils.addChild(head, "tr_time", now.format(DateTimeFormatter.ofPattern("HHmmss")));//交易时间
        JDomUtils.addChild(head, "channel", CHANNEL);//渠道
        // A null flag falls back to "0".
        JDomUtils.addChild(head, "file_flag", fileFlag == null ? "0" : fileFlag);//文件标志
        JDomUtils.addChild(head, "reserved", "");//保留
        // The body starts empty; services fetch it with getChild("body") and add their fields.
        JDomUtils.addChild(ap, "body");
        return ap;
    }
}
