/*
 * Parses bank responses sent as delimited text. The common head yields a response code and message
 * from the first two pipe-separated fields. The XML body is taken as the second field after
 * splitting on the body separator and parsed as GBK into a JDOM root. A payment record can also be
 * matched against values read from a response. Parse failures are raised as service exceptions
 * with localized messages.
 */
package kd.ebg.aqap.banks.bcs.dc.util;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class Parser implements Constants {
    /**
     * 解析报文头
     */
    public static BankResponse
    parserCommonHead(String revMsg) {
        BankResponse response = new BankResponse();
        try {
            String[] strs = StringUtils.split(revMsg, "|");
            // A response needs at least a code and a message, e.g. "0000|OK" gives code "0000" and
            // message "OK". The exception thrown here is caught below and rethrown wrapped in the
            // head-parse message.
            if (null == strs || strs.length < 2) {
                throw EBExceiptionUtil.serviceException(
                        String.format(ResManager.loadKDString("银行返回响应信息异常, 银行响应报文：%s",
                                "Parser_4", "ebg-aqap-banks-bcs-dc", new Object[0]), revMsg));
            }
            String respCode = strs[0];
            String respMsg = strs[1];
            response.setResponseCode(respCode);
            response.setResponseMessage(respMsg);
            return response;
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("解析报文头出现异常:%s",
                            "Parser_5", "ebg-aqap-banks-bcs-dc", new Object[0]), e.getMessage()), e);
        }
    }

    public static Element parseRootElement(String rspMsg) {

        Element root = null;
        try {
            // The body is decoded as GBK. Any failure, including the missing-body exception from
            // getRespXml, is reported as the response not being XML.
            root = JDomUtils.string2Root(getRespXml(rspMsg), "GBK");
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(
                    ResManager.loadKDString("解析银行返回的报文失败,报文不是XML格式.",
                            "Parser_2", "ebg-aqap-banks-bcs-dc", new Object[0]), e);
        }
        return root;
    }

    private static String getRespXml(String revMsg) {
        // Only the second piece is used as the XML body; any later pieces are ignored.
        String[] strs = StringUtils.split(revMsg, "|#");
        if (null != strs && strs.length >= 2) {
            return strs[1];
        }
        throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回响应信息异常，没有XML报文.",
                "Parser_3", "ebg-aqap-banks-bcs-dc", new Object[0]));
    }

    public static PaymentInfo
    findPaymentInfo
            (
                    PaymentInfo paymentInfo,
                    String //批次号
                            batchNo,
                    String//收款账号
                            recAcc,
                    String//收款人
                            recAccName,
                    String//金额
                            amount
            ) {
        String packageId = paymentInfo.getPackageId();
        // All four values must match exactly, and the amount is compared by its string form, so an
        // amount written with different formatting does not match.
        if (paymentInfo.getIncomeAccNo().equals(recAcc) && paymentInfo.getIncomeAccName().equals(recAccName)
                && paymentInfo.getAmount().toString().equals(amount) && packageId.equals(batchNo)) {
            return paymentInfo;
        }
        // Null tells the caller this record did not match.
        return null;
    }


}
