/*
 * Sends a single capital allocation transfer between two accounts and reads the bank's acceptance
 * reply. packPay refuses requests with more than one payment and fills the header with service
 * code 300216. The body gets payer and payee accounts, one currency for both sides, the amount, a
 * direction code taken from the payment's purpose text, and the explanation, and the XML is then
 * wrapped through TCommon.createCommonMsg. parse checks only the header response code, marking
 * payments submitted or unknown; defaultQueryClass names QueryPaymentImpl as the status query.
 */
package kd.ebg.aqap.banks.xtb.dc.services.payment.allocation;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xtb.dc.services.payment.QueryPaymentImpl;
import kd.ebg.aqap.banks.xtb.dc.utils.GLBPacker;
import kd.ebg.aqap.banks.xtb.dc.utils.GLBParser;
import kd.ebg.aqap.banks.xtb.dc.utils.TCommon;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 功能说明：  资金划拨，按用途区分资金下拨与资金上划
 */
public class AllocationPaymentImpl extends AbstractPayImpl implements IPay
{
    private final static EBGLogger logger = EBGLogger.getInstance().getLogger(AllocationPaymentImpl.class);
    /**
     * Holds the same service code that getBizCode returns; packPay puts this field, not
     * getBizCode, into the header.
     */
    private final String serviceId2 = "300216";

    public int getBatchSize() {
        return 1;
    }

    /**
     * Names QueryPaymentImpl as the query implementation used for payments sent by this class.
     */
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPaymentImpl.class;
    }

    public String pack(BankPayRequest bankPayRequest) {
        return packPay(bankPayRequest);
    }

    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();
        logger.info("接受到的报文信息为：" + rspStr);
        String encoding = RequestContextUtils.getCharset();
        rspStr = TCommon.parseRecvMsg(rspStr);
        Element bank_root = JDomUtils.string2Root(rspStr, encoding);
        Element head = bank_root.getChild("head");
        BankResponse headRsp =  GLBParser.parseHeader(head);
        String bankStatus = headRsp.getResponseCode();
        // A "0000" header code moves the payments to SUBMITED, not SUCCESS, because the body is
        // not read here. Any other code leaves them UNKNOWN with the bank's code and message.
        if ("0000".equals(bankStatus)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中","AllocationPaymentImpl_0", "ebg-aqap-banks-xtb-dc",
                            new Object[0]),
                    bankStatus, headRsp.getResponseMessage());
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易未确认","AllocationPaymentImpl_1",
                            "ebg-aqap-banks-xtb-dc",
                            new Object[0]),
                    bankStatus, headRsp.getResponseMessage());
        }
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    public String packPay(BankPayRequest bankPayRequest) {

        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();

        // A request with more than one payment is rejected with a service exception before
        // anything is packed, since the body holds the first payment's fields only.
        if (paymentInfos.length > 1) {
            throw EBExceiptionUtil.serviceException(
                    ResManager.loadKDString("不支持多笔付款","AllocationPaymentImpl_2",
                            "ebg-aqap-banks-xtb-dc",
                            new Object[0]));
        }

        Element ebank_root = new Element("ap");
        JDomUtils.addChild(ebank_root, GLBPacker.getHeadPackerData2(serviceId2, paymentInfos,
                "0"));
        Element body = JDomUtils.addChild(ebank_root, "body");
        JDomUtils.addChild(body, "pay_acno", paymentInfos[0].getAccNo());
        JDomUtils.addChild(body, "pay_cur_code", paymentInfos[0].getCurrency());
        JDomUtils.addChild(body, "pay_acname", paymentInfos[0].getAccName());
        JDomUtils.addChild(body, "rcv_acno", paymentInfos[0].getIncomeAccNo());
        // The payee currency reuses the payer's currency from the same payment.
        JDomUtils.addChild(body, "rcv_cur_code", paymentInfos[0].getCurrency());
        JDomUtils.addChild(body, "rcv_acname", paymentInfos[0].getIncomeAccName());
        JDomUtils.addChild(body, "amt", paymentInfos[0].getAmount().toString());
        // The direction comes from comparing getUseCn with the localized strings for 资金下拨
        // (transtype 1) and 资金上划 (transtype 0). If it matches neither, no transtype element is
        // added.
        if (ResManager.loadKDString("资金下拨","AllocationPaymentImpl_3", "ebg-aqap-banks-xtb-dc",
                new Object[0]).equals(paymentInfos[0].getUseCn())) {
            JDomUtils.addChild(body, "transtype", "1");
        } else if (ResManager.loadKDString("资金上划","AllocationPaymentImpl_4", "ebg-aqap-banks-xtb-dc",
                new Object[0]).equals(paymentInfos[0].getUseCn())) {
            JDomUtils.addChild(body, "transtype", "0");
        }
        JDomUtils.addChild(body, "purpose", ""); // 为空
        JDomUtils.addChild(body, "postscript", paymentInfos[0].getExplanation());

        String requestXml = TCommon.createCommonMsg(JDomUtils.root2StringWithoutXMLDeclaration(ebank_root,
                RequestContextUtils.getCharset()));

        logger.info("行外转账请求报文，内容：" + requestXml);
        return requestXml;
    }

    public String getDeveloper() {
        return "dev";
    }

    public String getBizCode() {
        return "300216";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("归集资金划拨","AllocationPaymentImpl_5",
                "ebg-aqap-banks-xtb-dc",new Object[0]);
    }


    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Returns false for every payment; PretreatmentImpl names this class directly for capital
        // allocation payments.
        return false;
    }



}
