/*
 * Starts every request as an ap root holding a filled head and an empty body, which each
 * transaction fills in afterwards.
 */
package kd.ebg.aqap.banks.bcs.dc.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.ebg.aqap.common.core.utils.JDomUtils;

import org.jdom.Element;

/**
 * 组装请求报文 ap：公共报文头 head（交易码、请求流水号、交易日期时间、渠道、文件标志）和由各交易填写的空 body。
 */
public class Packer implements Constants {

    /** 渠道：银企直连 */
    public static final String CHANNEL = "5";

    private Packer() {
    }

    /**
     * @param trCode   交易码
     * @param reqNo    请求流水号
     * @param fileFlag 文件标志：0 数据在报文中，1 数据在上传的文件中（文件名见 body/file_name）
     */
    public static Element createCommonHead(String trCode, String reqNo, String fileFlag) {
        // One clock reading feeds both tr_acdt and tr_time, so the date and the time cannot
        // straddle midnight.
        LocalDateTime now = LocalDateTime.now();
        Element ap = JDomUtils.createRoot("ap");
        Element head = JDomUtils.addChild(ap, "head");
        JDomUtils.addChild(head, "tr_code", trCode);//交易码
        JDomUtils.addChild(head, "cms_corp_no", "");//客户号
        // A null request number is sent as an empty element rather than left out.
        JDomUtils.addChild(head, "req_no", reqNo == null ? "" : reqNo);//请求流水号
        JDomUtils.addChild(head, "serial_no", "");//银行流水号，请求时为空
        JDomUtils.addChild(head, "tr_acdt", now.format(DateTimeFormatter.ofPattern("yyyyMMdd")));//交易日期
        JDomUtils.addChild(head, "tr_time", now.format(DateTimeFormatter.ofPattern("HHmmss")));//交易时间
        JDomUtils.addChild(head, "channel", CHANNEL);//渠道
        // Without a file flag, the head says the data travels in the message (0).
        JDomUtils.addChild(head, "file_flag", fileFlag == null ? FILE_FLAG_NONE : fileFlag);//文件标志
        JDomUtils.addChild(head, "reserved", "");//保留
        // Left empty for the caller to fill with transaction fields.
        JDomUtils.addChild(ap, "body");
        return ap;
    }
}
