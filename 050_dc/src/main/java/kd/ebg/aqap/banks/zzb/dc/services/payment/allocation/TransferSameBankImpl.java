/*
 * Sends a single capital allocation transfer between the business account and a receiving account,
 * in either direction, and records the bank's reply on the payment. pack builds an XML message
 * with one list entry. parse reads the head and body, stores the core journal number and the batch
 * number as system fields, and sets the payment state. configFactory sets the request URI.
 * QueryTransferImpl, returned by defaultQueryClass, later sends the stored BatchNo to look up the
 * result.
 */
package kd.ebg.aqap.banks.zzb.dc.services.payment.allocation;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.zzb.dc.services.ZZB_Packer;
import kd.ebg.aqap.banks.zzb.dc.services.ZZB_Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.utils.UseConvertor;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 上下拨
 */
public class TransferSameBankImpl extends AbstractPayImpl implements IPay {

    /**
     * Transaction code for the message head, the URI path and getBizCode.
     */
    private final String TRANCODE = "B2EFundcollect";

    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryTransferImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // More than one payment is rejected with an exception, in line with the batch size of 1.
        if (paymentInfos.size() > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("不支持多笔付款",
                    "TransferSameBankImpl_0", "ebg-aqap-banks-zzb-dc", new Object[0]));
        }
        PaymentInfo info = paymentInfos.get(0);
        Element ebank_root = new Element("Message");

        // Unlike the query, the head serial here is a newly generated sequence rather than the
        // payment's bank batch sequence id.
        JDomUtils.addChild(ebank_root, ZZB_Packer.buildHead(TRANCODE, Sequence.gen18Sequence()));

        Element body = JDomUtils.addChild(ebank_root, "Body");
        // BusType is the only field that differs between the two directions; the account and
        // amount fields are filled the same way in both.
        boolean transUp = UseConvertor.isTransUp(info);
        //转上还是转下
        if (transUp) {
            JDomUtils.addChild(body, "BusType", "0");
        } else {
            JDomUtils.addChild(body, "BusType", "1");
        }
        JDomUtils.addChild(body, "BusAcNo", info.getAccNo());
        // TotalNum, TotalAmt and the single Map entry describe one payment, so TotalAmt equals
        // Amount: for an amount of 100.00 both fields carry 100.00 and SeqNo is 1.
        JDomUtils.addChild(body, "TotalNum", "1");
        JDomUtils.addChild(body, "TotalAmt", info.getAmount().toString());
        Element List = JDomUtils.addChild(body, "List");
        Element Map = JDomUtils.addChild(List, "Map");
        JDomUtils.addChild(Map, "SeqNo", "1");
        // The receiving side of the transfer is the payment's income account and name, and the
        // payment explanation goes in Remark.
        JDomUtils.addChild(Map, "AcNo", info.getIncomeAccNo());
        JDomUtils.addChild(Map, "AcName", info.getIncomeAccName());
        JDomUtils.addChild(Map, "Amount", info.getAmount().toString());
        JDomUtils.addChild(Map, "Remark", info.getExplanation());

        return JDomUtils.root2String(ebank_root, RequestContextUtils.getCharset());

    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        String encoding = RequestContextUtils.getCharset();
        Element bank_root = JDomUtils.string2Root(rspStr, encoding);
        Element head = bank_root.getChild("Head");
        // McJnlno is read before any status check, so it is stored on every payment in the request
        // whatever the outcome.
        String mcJnlno = head.getChildText("McJnlno");
        //保存核心交易流水号
        PaymentInfoSysFiled.set(paymentInfos, "McJnlno", mcJnlno);

        Element body = bank_root.getChild("Body");
        BankResponse headRsp = ZZB_Parser.parserCommonInfo(bank_root);
        String bankStatus = headRsp.getResponseCode();
        //处理状态，1	是	String(2)	参照字典表	OK：成功 FL：失败
        String returnCode = JDomUtils.getChildText(body, "ProcessState");
        //批次号，1	是	String(18)
        String BatchNo = JDomUtils.getChildText(body, "BatchNo");
        //保存批次号
        PaymentInfoSysFiled.set(paymentInfos, "BatchNo", BatchNo);
        // Head code 000000 means the bank accepted the request; ProcessState then decides the
        // state and is compared ignoring case here, so ok counts as SUCCESS.
        if ("000000".equals(bankStatus)) {
            if ("OK".equalsIgnoreCase(returnCode)) {
                //交易成功
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS,
                        ResManager.loadKDString("交易成功", "TransferSameBankImpl_1", "ebg-aqap-banks-zzb-dc", new Object[0]),
                        bankStatus, ResManager.loadKDString("交易成功", "TransferSameBankImpl_1", "ebg-aqap-banks-zzb-dc", new Object[0]));
            } else if ("FL".equalsIgnoreCase(returnCode)) {
                //交易失败
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL,
                        ResManager.loadKDString("交易失败", "TransferSameBankImpl_2", "ebg-aqap-banks-zzb-dc",
                                new Object[0]), bankStatus, headRsp.getResponseMessage());
            } else {
                // 仅校验错误且非超时时为未确认，其余按处理中
                boolean isUnok = false;
                if ("validation.errormsg".equals(bankStatus)) {
                    if (!ZZB_Parser.isTimeOut(headRsp)) {
                        isUnok = true;
                    }
                }
                if (isUnok) {
                    EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                            ResManager.loadKDString("交易未确认", "TransferSameBankImpl_4", "ebg-aqap-banks-zzb-dc",
                                    new Object[0]), bankStatus, headRsp.getResponseMessage());
                } else {
                    // An empty or unlisted ProcessState under head code 000000 ends here as
                    // SUBMITED.
                    EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                            ResManager.loadKDString("银行处理中", "TransferSameBankImpl_3", "ebg-aqap-banks-zzb-dc",
                                    new Object[0]), bankStatus, headRsp.getResponseMessage());
                }
            }
        } else {
            // Any head code other than 000000 marks the payment UNKNOWN rather than FAIL and keeps
            // the bank's code and message on it.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易未确认", "TransferSameBankImpl_4", "ebg-aqap-banks-zzb-dc", new Object[0]),
                    bankStatus, headRsp.getResponseMessage());
        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        return "devuser";
    }

    @Override
    public String getBizCode() {
        return TRANCODE;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("上划下拨", "TransferSameBankImpl_5", "ebg-aqap-banks-zzb-dc", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Matches the same exact-case sub-business type that PretreatmentImpl sends to this class.
        return "pay_for_capital_allocation".equals(paymentInfo.getSubBizType());
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        String reqURI = "/eb2e/" + TRANCODE + ".do?";
        // Same URI shape as QueryTransferImpl, but with this class's transaction code and
        // SIGDATA=1.
        reqURI += "userPassword=" + RequestContextUtils.getBankParameterValue("userPassword")
                + "&SIGDATA=1&_locale=zh_CN";
        factory.setUri(reqURI);
        factory.setHttpHeader("content-type", "text/xml; charset=UTF-8");
    }
}
