/*
 * Builds and reads the single-transfer exchange with the bank. pack turns the one PaymentInfo of a
 * request into an XML message with transaction code "1001", and parse writes the bank's reply back
 * as payment states on the same PaymentInfo objects. The head comes from HBNXS_headPacker. Each
 * reply first goes through HBNXS_Parser.getMsg, which decrypts it when its flag is set, and only
 * then is its head read. QryPaymentImpl, named by defaultQueryClass, is the matching query that
 * asks about a transfer sent here.
 */
package kd.ebg.aqap.banks.hbnxs.dc.services.payment;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hbnxs.dc.services.utils.HBNXS_Parser;
import kd.ebg.aqap.banks.hbnxs.dc.services.utils.HBNXS_headPacker;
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
import kd.ebg.aqap.common.utils.BigDecimalHelper;

import org.jdom.Element;

public class PaymentImpl extends AbstractPayImpl implements IPay {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(PaymentImpl.class);

    public PaymentImpl() {
    }

    @Override
    public int getBatchSize() {
        // A batch size of one matches the guard in pack, which rejects any request that carries
        // more than one PaymentInfo.
        return 1;//本接口不支持多笔
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // QryPaymentImpl finds a transfer by the same bank detail sequence id and by the submit
        // time of the PaymentInfo sent here.
        return QryPaymentImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // More than one payment raises a service exception before anything is packed. An empty
        // list is not caught by this check, and get(0) below then throws.
        if (paymentInfos.size()>1){
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("单笔转账 (1001)不支持批量","PaymentImpl_0",
                    "ebg-aqap-banks-hbnxs-dc",new Object[0]));
        }
        PaymentInfo paymentInfo = paymentInfos.get(0);

        // The bank detail sequence id goes to buildHead with code "1001". QryPaymentImpl later
        // sends the same id as OldSeqNo, so it must not change between the payment and its query.
        Element root =HBNXS_headPacker.buildHead(paymentInfo.getBankDetailSeqId(),
                "1001");
        Element body = root.getChild("body");
        JDomUtils.addChild(body, "DeAcctNo", paymentInfo.getAccNo());
        JDomUtils.addChild(body, "DeAcctName", paymentInfo.getAccName());
        // The sub-account fields are sent as empty elements, so every body tag is present even
        // when it has no value.
        JDomUtils.addChild(body, "SubAcctNo", "");
        JDomUtils.addChild(body, "SubAcctName", "");
        JDomUtils.addChild(body, "CrAcctNo", paymentInfo.getIncomeAccNo());
        JDomUtils.addChild(body, "CrAcctName", paymentInfo.getIncomeAccName());
        // A same-bank transfer sends BusType "1" and an empty payee bank name. Any other transfer
        // sends BusType "2" with the payee bank name. CrChgNo carries the payee CNAPS code in both
        // cases.
        if (paymentInfo.is2SameBank()) {
            JDomUtils.addChild(body, "BusType", "1");
            JDomUtils.addChild(body, "CrBankName", "");
        } else {
            JDomUtils.addChild(body, "BusType", "2");
            JDomUtils.addChild(body, "CrBankName", paymentInfo.getIncomeBankName());
        }
        JDomUtils.addChild(body, "CrChgNo", paymentInfo.getIncomeCnaps());
        JDomUtils.addChild(body, "Amt", BigDecimalHelper.plain2(paymentInfo.getAmount()));
        //摘要最多取前40个字符，完整内容放在Remark中
        String explanation = paymentInfo.getExplanation();
        // For example, a 55-character explanation sends its first 40 characters as Summary, while
        // Remark carries all 55. An explanation of 40 characters or fewer is sent unchanged in
        // both.
        JDomUtils.addChild(body, "Summary", explanation.length() > 40 ? explanation.substring(0, 40) : explanation);
        JDomUtils.addChild(body, "Remark", paymentInfo.getExplanation());
        JDomUtils.addChild(body, "Bk1", "");
        JDomUtils.addChild(body, "Bk2", "");
        JDomUtils.addChild(body, "Bk3", "");
        return HBNXS_headPacker.getMsg(root,"001001");
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        String encoding = RequestContextUtils.getCharset();
        // HBNXS_Parser.getMsg drops the 23-character prefix and decrypts the body when the
        // encryption flag is set. Otherwise it returns the string unchanged. The result is then
        // parsed in the request charset.
        Element root = JDomUtils.string2Root(HBNXS_Parser.getMsg(responseStr), encoding);
        BankResponse bankRsp = new BankResponse();
        bankRsp = HBNXS_Parser.parserHead(root);
        // A head code other than "00000" marks the payment UNKNOWN, not failed, and stores the
        // bank's code and message with it.
        if (!"00000".equals(bankRsp.getResponseCode())) {//交易失败
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易失败","PaymentImpl_1",
                            "ebg-aqap-banks-hbnxs-dc",new Object[0]), bankRsp.getResponseCode(), bankRsp.getResponseMessage());
        } else {
            Element body = root.getChild("body");
            String TxStatus = body.getChildText("TxStatus");
            // Only TxStatus "0" gives SUCCESS. Any other value, or a missing TxStatus element
            // (null), leaves the payment SUBMITED. The state is set on every PaymentInfo in the
            // list.
            if ("0".equals(TxStatus)) {//交易成功
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS, "",
                        TxStatus, bankRsp.getResponseMessage());
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, "",
                        TxStatus, bankRsp.getResponseMessage());
            }
        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "1002";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("单笔转账 (1001)","PaymentImpl_2",
                "ebg-aqap-banks-hbnxs-dc",new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // This implementation is chosen only for payments whose sub-business type is "pay",
        // compared ignoring case.
        return "pay".equalsIgnoreCase(paymentInfo.getSubBizType());
    }
}
