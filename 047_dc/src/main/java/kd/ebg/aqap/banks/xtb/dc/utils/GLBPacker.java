/*
 * Builds the common ap/head element for every request. Most head fields come from bank login
 * parameters read from the request context, and missing values become empty. Query requests get a
 * newly generated request number, while payment requests reuse the first payment's bank batch
 * sequence id. Date and time come from a single timestamp.
 */
package kd.ebg.aqap.banks.xtb.dc.utils;

import java.util.Date;

import kd.ebg.aqap.common.core.utils.DateTimeUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 邢台银行请求报文头（ap/head）
 * 客户号、用户号、机构号、渠道、签名标识、审核标识取自银行登录配置
 */
public class GLBPacker {

    private GLBPacker() {
    }

    /**
     * 查询类请求的报文头，请求流水号新生成
     *
     * @param tradeCode 交易码
     * @param fileFlag  文件标志：0 无文件，1 明细在上传的文件中
     */
    public static Element getHeadPackerData(String tradeCode, String fileFlag) {
        // Each call generates a new 18-character sequence, so two query requests never share a
        // request number.
        return createHead(tradeCode, Sequence.gen18Sequence(), fileFlag);
    }

    /**
     * 付款类请求（及按付款查询）的报文头，请求流水号为付款的银行批次流水号，付款状态查询（200205）按它查找
     */
    public static Element getHeadPackerData2(String tradeCode, PaymentInfo[] paymentInfos, String fileFlag) {
        // Reads index 0, so the payment array must be non-empty, and only the first payment's
        // batch id is used.
        return createHead(tradeCode, paymentInfos[0].getBankBatchSeqId(), fileFlag);
    }

    private static Element createHead(String tradeCode, String reqNo, String fileFlag) {
        Element head = new Element("head");
        // A single Date feeds both tr_acdt and tr_time, so the date and time written together
        // always describe the same moment.
        Date now = new Date();
        JDomUtils.addChild(head, "tr_code", tradeCode); // 交易码
        JDomUtils.addChild(head, "cms_corp_no", parameter("cms_corp_no")); // 现金管理客户号
        JDomUtils.addChild(head, "user_no", parameter("user_no")); // 用户号
        JDomUtils.addChild(head, "org_code", parameter("org_code")); // 机构号
        // The bank fills serial_no in its response, so the request always sends it empty.
        JDomUtils.addChild(head, "serial_no", ""); // 银行流水号，请求时为空
        JDomUtils.addChild(head, "req_no", reqNo == null ? "" : reqNo); // 请求流水号
        JDomUtils.addChild(head, "tr_acdt", DateTimeUtils.format(now, "yyyyMMdd")); // 交易日期
        JDomUtils.addChild(head, "tr_time", DateTimeUtils.format(now, "HHmmss")); // 交易时间
        JDomUtils.addChild(head, "channel", parameter("channel")); // 渠道标识
        JDomUtils.addChild(head, "sign", parameter("sign")); // 签名标识
        JDomUtils.addChild(head, "check_flag", parameter("check_flag")); // 审核标识
        // A null file flag defaults to "0", meaning no file.
        JDomUtils.addChild(head, "file_flag", fileFlag == null ? "0" : fileFlag); // 文件标志
        JDomUtils.addChild(head, "reserved", ""); // 保留
        return head;
    }

    /**
     * A parameter missing from the bank login becomes an empty element rather than null.
     */
    private static String parameter(String key) {
        String value = RequestContextUtils.getParameter().getBankParameter(key);
        return value == null ? "" : value;
    }
}
