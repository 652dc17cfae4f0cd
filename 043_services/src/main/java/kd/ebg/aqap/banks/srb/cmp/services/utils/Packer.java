/*
 * Builds the request skeleton shared by the bank's trades: an ap root with a filled head and an
 * empty body that callers look up by name and fill. The corp, user and org codes come from the
 * current request context's bank parameters. Missing values are written as empty elements, so the
 * head always carries every field.
 */
package kd.ebg.aqap.banks.srb.cmp.services.utils;

import java.util.Date;

import kd.ebg.aqap.common.core.utils.DateTimeUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;

import org.jdom.Element;

/**
 * 上饶银行请求报文公共部分
 */
public class Packer implements Constants {

    /**
     * 组装 ap 根节点及公共报文头，并挂上空的 body 供各交易填写
     *
     * @param trCode   交易码
     * @param reqNo    请求流水号
     * @param fileFlag 文件标志：0 无文件，1 明细在上传的文件中，空表示不填
     */
    public static Element createCommonHead(String trCode, String reqNo, String fileFlag) {
        Element ap = JDomUtils.createRoot("ap");
        Element head = JDomUtils.addChild(ap, "head");
        // A single Date feeds both tr_acdt and tr_time, so the date and time come from the same
        // instant and cannot straddle midnight.
        Date now = new Date();
        JDomUtils.addChild(head, "tr_code", trCode); // 交易码
        JDomUtils.addChild(head, "cms_corp_no", nullAsBlank(RequestContextUtils.getBankParameterValue("cms_corp_no"))); // 企业代码
        JDomUtils.addChild(head, "user_no", nullAsBlank(RequestContextUtils.getBankParameterValue("user_no"))); // 操作员号
        JDomUtils.addChild(head, "org_code", nullAsBlank(RequestContextUtils.getBankParameterValue("org_code"))); // 机构号
        JDomUtils.addChild(head, "serial_no", ""); // 银行流水号，请求时为空
        JDomUtils.addChild(head, "req_no", nullAsBlank(reqNo)); // 请求流水号
        JDomUtils.addChild(head, "tr_acdt", DateTimeUtils.format(now, "yyyyMMdd")); // 交易日期
        JDomUtils.addChild(head, "tr_time", DateTimeUtils.format(now, "HHmmss")); // 交易时间
        JDomUtils.addChild(head, "channel", "5"); // 渠道：银企直连
        JDomUtils.addChild(head, "sign", ""); // 签名，由前置机处理
        JDomUtils.addChild(head, "file_flag", nullAsBlank(fileFlag)); // 文件标志
        JDomUtils.addChild(head, "reserved", ""); // 保留
        // The body is added empty and last; QrySalaryPaymentImpl.pack fetches it with
        // getChild("body").
        JDomUtils.addChild(ap, "body");
        return ap;
    }

    private static String nullAsBlank(String value) {
        return value == null ? "" : value;
    }
}
