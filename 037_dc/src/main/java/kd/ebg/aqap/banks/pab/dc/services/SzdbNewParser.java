/*
 * Turns a bank payment reply into one state for every payment in the batch. The shared response
 * parser fills the response code and message and returns the body. Any code other than 000000
 * marks the whole batch unknown. Code 000000 marks it submitted, because acceptance is not the
 * final result and a later result query settles it.
 */
package kd.ebg.aqap.banks.pab.dc.services;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 平安银行付款应答的公共解析（企业帐户资金划转 4004、集团内手工归集下拨 4052）
 * 受理结果只说明银行是否收下，最终结果由查询确认：返回码 000000 置为已提交，其他置为交易未确认
 */
public class SzdbNewParser {

    /**
     * 解析付款应答并设置每笔付款的状态
     */
    public static void parsePay(PaymentInfo[] paymentInfos, String responseStr) {
        BankResponse bankRsp = new BankResponse();
        // parseResponse fills bankRsp as a side effect. The returned PageUtil carries the body XML
        // read below.
        PageUtil pageUtil = ParserHelper.parseResponse(responseStr, bankRsp);
        // A null code also fails this test. It yields UNKNOWN rather than a failure, so the
        // payments stay open for the result query.
        if (!"000000".equalsIgnoreCase(bankRsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "SzdbNewParser_0", "ebg-aqap-banks-pab-dc", new Object[0]),
                    bankRsp.getResponseCode(), bankRsp.getResponseMessage());
            return;
        }
        // 应答体带回银行流水号（FrontLogNo），记入银行返回信息便于查账
        String frontLogNo = "";
        String xmlStr = pageUtil.getXmlStr();
        // A blank body is tolerated: the batch is still marked submitted, only without the flow
        // number.
        if (xmlStr != null && !xmlStr.trim().isEmpty()) {
            Element root = JDomUtils.string2Root(xmlStr, RequestContextUtils.getCharset());
            frontLogNo = JDomUtils.getChildTextNullAsBlank(root, "FrontLogNo");
        }
        // For example, message M with FrontLogNo 123 becomes "M FrontLogNo=123". With no number,
        // the bank message is kept as it is.
        String bankMsg = frontLogNo.isEmpty() ? bankRsp.getResponseMessage() : bankRsp.getResponseMessage() + " FrontLogNo=" + frontLogNo;
        EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                ResManager.loadKDString("银行已受理", "SzdbNewParser_1", "ebg-aqap-banks-pab-dc", new Object[0]),
                bankRsp.getResponseCode(), bankMsg);
    }
}
