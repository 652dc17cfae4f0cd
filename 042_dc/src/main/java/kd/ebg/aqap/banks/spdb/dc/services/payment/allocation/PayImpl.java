/*
 * Sends one group-account transfer to the bank under business code 4605 and maps the bank's reply
 * onto a payment state. match selects it for "pay" transfers when
 * BankBusinessConfig.isTransferToCompany is off. A batch size of 1 means pack and parse only touch
 * the first payment of a request. pack builds an XML body, signs its text with Signature and wraps
 * it with Packer, and parse reads the response code and, on success, validates the signed data
 * before reading seqNo and hintMsg. No default query class is supplied.
 */
package kd.ebg.aqap.banks.spdb.dc.services.payment.allocation;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.spdb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.spdb.dc.services.Packer;
import kd.ebg.aqap.banks.spdb.dc.services.ParserRsp;
import kd.ebg.aqap.banks.spdb.dc.services.Signature;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.utils.UseConvertor;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 集团账户归集，实现类：4605
 */
public class PayImpl extends AbstractPayImpl implements IPay {

    private static final EBGLogger log = EBGLogger.getInstance().getLogger(PayImpl.class);

    public int getBatchSize() {
        // Each request carries a single payment, which is why pack and parse read only index 0.
        return 1;   //单笔报文结构
    }

    public Class<? extends IQueryPay> defaultQueryClass() {
        return null;
    }

    public String getDeveloper() {
        return "alex doe";
    }

    public String getBizCode() {
        return "4605";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("4.8 集团帐户归集(4605)", "PayImpl_0", "ebg-aqap-banks-spdb-dc", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return UseConvertor.isTransfer(paymentInfo) && "pay".equalsIgnoreCase(paymentInfo.getSubBizType()) && !BankBusinessConfig.isTransferToCompany();
    }

    public String pack(BankPayRequest bankPayRequest) {

        PaymentInfo[] paymentInfoArray = bankPayRequest.getPaymentInfoAsArray();
        Element body = new Element("body");
        PaymentInfo paymentInfo = paymentInfoArray[0]; //非批量实现，只有第一个
        // When isTransUp is true, transferType is written as 0007, otherwise 0008.
        boolean isTranUp = UseConvertor.isTransUp(paymentInfoArray[0]);//是否是集团账户的转账

        JDomUtils.addChild(body, "payerAcctNo", paymentInfo.getAccNo());
        JDomUtils.addChild(body, "payerName", paymentInfo.getAccName());
        JDomUtils.addChild(body, "payeeAcctNo", paymentInfo.getIncomeAccNo());
        JDomUtils.addChild(body, "payeeName", paymentInfo.getIncomeAccName());
        JDomUtils.addChild(body, "transferType", true == isTranUp ? "0007" : "0008");
        // setScale(2, 4) rounds half-up to two decimals, for example 12.345 becomes 12.35 and 10
        // becomes 10.00.
        JDomUtils.addChild(body, "amount", paymentInfo.getAmount().setScale(2, 4).toString());
        JDomUtils.addChild(body, "remarkNo", paymentInfo.getExplanation());

        // The body is serialised without an XML declaration in the request charset, and that exact
        // string is what gets signed, so any element added after this point would not be covered
        // by the signature.
        String srcSign = JDomUtils.root2StringWithoutXMLDeclaration(body, RequestContextUtils.getCharset());
        Signature sign = Signature.getInstance();
        String signedMsg = sign.sign(srcSign);

        return Packer.packToReqMsg(this.getBizCode(), signedMsg);
    }

    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseStr) {

        PaymentInfo[] paymentInfoArray = bankPayRequest.getPaymentInfoAsArray();

        BankResponse rsp = ParserRsp.parseRsp(responseStr);

        // Any code other than AAAAAAA leaves the payment UNKNOWN rather than failed, records the
        // bank's code and message, and skips reading the signed payload.
        if (!"AAAAAAA".equalsIgnoreCase(rsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfoArray[0], PaymentState.UNKNOWN, "", rsp.getResponseCode(), rsp.getResponseMessage());
        } else {
            // Only on AAAAAAA is the signed payload checked and parsed; an empty seqNo gives
            // SUBMITED and a present one gives SUCCESS, with hintMsg as the state message in both
            // cases.
            String rspData = Signature.getInstance().validateSignedData(responseStr);
            Element body = JDomUtils.string2Root(rspData, RequestContextUtils.getCharset());
            String seqNo = body.getChildTextTrim("seqNo");//柜员流水号
            String hintMsg = body.getChildTextTrim("hintMsg");//提示信息
            log.info("银行接口中没有返回状态信息。本次返回\'柜员流水号\':" + seqNo + ", \'提示信息\':" + hintMsg);
            if (StringUtils.isEmpty(seqNo)) {
                EBGBusinessUtils.setPaymentState(paymentInfoArray[0], PaymentState.SUBMITED, hintMsg, rsp.getResponseCode(), rsp.getResponseMessage());
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfoArray[0], PaymentState.SUCCESS, hintMsg, rsp.getResponseCode(), rsp.getResponseMessage());
            }

        }

        // The response wraps the request's own payment list, whose states were set above.
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

}
