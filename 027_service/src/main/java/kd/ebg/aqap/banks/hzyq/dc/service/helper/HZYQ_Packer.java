package kd.ebg.aqap.banks.hzyq.dc.service.helper;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 杭州银企请求报文的公共部分。一个请求为：8位长度头（TCommon.createCommonMsg）+ 8位交易码域（headnumber）+ XML 报文，
 * XML 的根节点 body 下依次为报文头 head（createHZYQRoot）、业务数据 map 和循环数据 loopData。
 */
public class HZYQ_Packer {

    /**
     * 交易码域的长度。应答同样以 8 位长度头和 8 位交易码域开头，TodayDetailImpl 读取应答时跳过这 16 个字符。
     */
    private static final int TRADE_NAME_LENGTH = 8;

    private static final String PROJECT = "ebg-aqap-banks-hzyq-dc";

    private HZYQ_Packer() {
    }

    /**
     * 报文头 head：ERP 系统编码(erpSysCode)、客户号(custNo) 取自同名的银行参数，交易码(tradeName)；
     * 银行应答的 head 原样带回这三项，另加 retCode、retMsg
     *
     * @param tradeName 交易码，如 BY0002 批量转账
     * @return head 节点，由调用方挂到 body 下
     */
    public static Element createHZYQRoot(String tradeName) {
        Element head = new Element("head");
        JDomUtils.addChild(head, "erpSysCode", RequestContextUtils.getBankParameterValue("erpSysCode"));
        JDomUtils.addChild(head, "custNo", RequestContextUtils.getBankParameterValue("custNo"));
        JDomUtils.addChild(head, "tradeName", tradeName);
        return head;
    }

    /**
     * XML 报文之前的交易码域：交易码左对齐，右补空格到 8 位，如 "BY0005" 得到 "BY0005  "
     *
     * @param tradeName 交易码
     * @return 8 位交易码域
     */
    public static String headnumber(String tradeName) {
        // Null and codes over 8 characters are refused. An empty code passes and becomes eight
        // spaces.
        if (tradeName == null || tradeName.length() > TRADE_NAME_LENGTH) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("交易码%s无效，交易码不能为空且不能超过8位",
                    "HZYQ_Packer_0", PROJECT, new Object[0]), tradeName));
        }
        StringBuilder sb = new StringBuilder(tradeName);
        // Padding is on the right, so a 6-character code such as "BY0002" gets two spaces.
        while (sb.length() < TRADE_NAME_LENGTH) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * 年到秒的日期时间，格式 yyyy-MM-dd HH:mm:ss，与银行应答中的时间格式一致
     */
    public static String formateY2SDate(Date date) {
        // A new formatter is built on every call because SimpleDateFormat is not thread-safe; a
        // shared static instance could mix up concurrent requests.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /**
     * 是否走代发接口(BY0008)：用途为"工资"或"劳务费"，即代发接口的两种业务类型（工资/薪金所得、劳务费）
     */
    public static boolean isSalary(PaymentInfo paymentInfo) {
        // The match is on the localized resource text, so useCn must equal the text in the current
        // language. A null useCn gives false.
        String useCn = paymentInfo.getUseCn();
        return ResManager.loadKDString("工资", "HZYQ_Packer_1", PROJECT, new Object[0]).equals(useCn)
                || ResManager.loadKDString("劳务费", "HZYQ_Packer_2", PROJECT, new Object[0]).equals(useCn);
    }
}
