/*
 * Helpers for the bank's delimited replies. parserCommonHead takes the first two "|" fields as the
 * response code and message. parseRootElement takes the part after "|#" and parses it as GBK XML.
 * findPaymentInfo checks one payment against returned detail values. Failures surface as service
 * exceptions.
 */
package kd.ebg.aqap.banks.srb.cmp.services.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class Parser implements Constants {
    private static EBGLogger ebgLogger = EBGLogger.getInstance().getLogger(Parser.class);

    /**
     * 解析平台报文头 --> 解析第一个接口的头部, 报文体是其他的。
     */
    public static BankResponse parserCommonHead(String revMsg) {
        BankResponse response = new BankResponse();
        try {
            // Example: "A|B|rest" gives code A and message B. Fewer than two fields throws, and
            // the catch below rewraps that exception with the Parser_1 message as its cause.
            String[] strs = StringUtils.split(revMsg, "|");
            if (null == strs || strs.length < 2) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回响应信息异常, 银行响应报文：%s",
			            "Parser_5", "ebg-aqap-banks-srb-cmp", new Object[0]), revMsg));
            }
            String respCode = strs[0];
            String respMsg = strs[1];
            response.setResponseCode(respCode);
            response.setResponseMessage(respMsg);
            return response;
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解析报文头出现异常:", 
					"Parser_1", "ebg-aqap-banks-srb-cmp", new Object[0]), e);
        }
    }

    /**
     * 解析xml第一级节点
     */
    public static Element parseRootElement(String rspMsg) {
        try {
            // The charset is fixed to GBK, so it does not follow the request context charset used
            // elsewhere.
            return JDomUtils.string2Root(getRespXml(rspMsg), "GBK");
        }  catch (Exception e) {
            ebgLogger.error(ResManager.loadKDString("解析银行返回的报文失败,报文不是XML格式", 
					"Parser_2", "ebg-aqap-banks-srb-cmp", new Object[0]));
            // Any failure, including a missing "|#" part from getRespXml, is logged and rethrown
            // with the not-XML message.
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解析银行返回的报文失败,报文不是XML格式.", 
					"Parser_3", "ebg-aqap-banks-srb-cmp", new Object[0]), e);
        }

    }

    /**
     * 获取xml报文
     */
    private static String getRespXml(String revMsg) {
        String[] strs = StringUtils.split(revMsg, "|#");
        if (null == strs || strs.length < 2) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回响应信息异常，没有XML报文.",
			        "Parser_4", "ebg-aqap-banks-srb-cmp", new Object[0]));
        }
        // Only the second piece is returned, so any later pieces are dropped.
        return strs[1];
    }

    public static PaymentInfo findPaymentInfo(PaymentInfo paymentInfo, String batchNo, String recAcc, String recAccName, String amount) {
        String packageId = paymentInfo.getPackageId();
        // All four values must be equal. The amount is compared as BigDecimal.toString, so scale
        // matters: an amount of 100.00 does not match "100.0" or "100". On a match the same
        // payment object is returned, otherwise null.
        if(paymentInfo.getIncomeAccNo().equals(recAcc) &&
                paymentInfo.getIncomeAccName().equals(recAccName) &&
                paymentInfo.getAmount().toString().equals(amount) &&
                packageId.equals(batchNo)){
            return paymentInfo;
        }
        return null;
    }
}
