/*
 * Sends one out-of-bank transfer as a signed XML request and hands the bank's reply to
 * GLBTransferParser. pack takes exactly one payment, writes the payer, payee, amount, remittance
 * type and a remark trimmed to 60 characters into the body, then signs the head+body text and
 * appends the sign element. parse puts the result on the payment objects themselves, and
 * QryTransferOtherBankImpl is the class used to check status afterwards.
 */
package kd.ebg.aqap.banks.glb.dc.services.payment.otherbank;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.glb.dc.services.utils.GLBPacker;
import kd.ebg.aqap.banks.glb.dc.services.utils.GLBStringUtils;
import kd.ebg.aqap.banks.glb.dc.services.utils.GLBTransferParser;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class TransferOtherBankImpl extends AbstractPayImpl implements IPay {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(TransferOtherBankImpl.class);

    @Override
    public int getBatchSize() {
        // One payment per request: pack rejects more than one.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // Payments sent here are checked later by QryTransferOtherBankImpl, which uses its own
        // service code.
        return QryTransferOtherBankImpl.class;
    }

    @Override
    public String getDeveloper() {
        return "dev_author";
    }

    @Override
    public String getBizCode() {
        return "CBE020102";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("行外转账", "TransferOtherBankImpl_2", "ebg-aqap-banks-glb-dc", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Always false, so this implementation is never picked by matching on a single payment.
        return false;
    }

    public void configFactory(ConnectionFactory factory) {
        factory.setUri("/corporbank/httpAccess");//设置URL
        factory.setHttpHeader("Content-Type", "text/xml; charset=UTF-8");//设置请求头信息
    }


    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // The guard only rejects lists longer than one; an empty list passes it and then fails on
        // get(0) with an index error.
        if (paymentInfos.size() > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("CBE020102行外转账不支持批量付款", "TransferOtherBankImpl_0", "ebg-aqap-banks-glb-dc", new Object[0]));
        }
        PaymentInfo paymentInfo = paymentInfos.get(0);
        Element ebank_root = new Element("ebank");
        // The head carries this class's own biz code, so the request and getBizCode always agree.
        JDomUtils.addChild(ebank_root, GLBPacker.getHeadPackerData(this.getBizCode()));
        Element body = new Element("body");
        JDomUtils.addChild(body, "payAccount", paymentInfo.getAccNo());
        JDomUtils.addChild(body, "payAccountName", paymentInfo.getAccName());
        JDomUtils.addChild(body, "recAccount", paymentInfo.getIncomeAccNo());
        JDomUtils.addChild(body, "recAccountName", paymentInfo.getIncomeAccName());
        JDomUtils.addChild(body, "recAccountOpenBank", paymentInfo.getIncomeBankName());
        JDomUtils.addChild(body, "unionBankNo", paymentInfo.getIncomeCnaps());
        JDomUtils.addChild(body, "payAmount", paymentInfo.getAmount().toString());
        JDomUtils.addChild(body, "currencyType", paymentInfo.getCurrency());
        BigDecimal limit = new BigDecimal("50000");  // 汇款方式 根据转账金额这银行内置的金额来控制
        // Same rule as the batch transfer: an amount above 50000 gives a negative result and
        // rmtType "1", while an amount of 50000 or less (50000.00 compares equal) gives "0".
        int result = limit.compareTo(paymentInfo.getAmount());
        if (0 > result) {
            JDomUtils.addChild(body, "rmtType", "1");
        } else {
            JDomUtils.addChild(body, "rmtType", "0");
        }

        String Summary = paymentInfo.getExplanation();
        // The remark is cut to its first 60 characters, so a 75-character explanation keeps
        // characters 0 to 59.
        if (!StringUtils.isEmpty(Summary) && Summary.length() > 60) {
            Summary = Summary.substring(0, 60);
        }
        // An empty explanation is replaced with a fixed localized remark, so payRem is never sent
        // blank.
        if (StringUtils.isEmpty(Summary)) {
            Summary = ResManager.loadKDString("银企直联转账", "TransferOtherBankImpl_1", "ebg-aqap-banks-glb-dc", new Object[0]);
        }
        JDomUtils.addChild(body, "payRem", Summary);
        JDomUtils.addChild(body, "businessCode", "020102");
        // recBankType is fixed at "1" here whatever the payee is, since this class only handles
        // other-bank payees.
        JDomUtils.addChild(body, "recBankType", "1");//收款银行类别，0 行内 1行外
        JDomUtils.addChild(body, "confirmCode", "9999");
        // pubPriFlag is "1" for an individual payee and "0" for any other payee.
        if (paymentInfo.is2Individual()) {
            JDomUtils.addChild(body, "pubPriFlag", "1");
        } else {
            JDomUtils.addChild(body, "pubPriFlag", "0");
        }
        // The body has to be attached before signing, because the signed text is read back from
        // ebank_root's head and body children.
        JDomUtils.addChild(ebank_root, body);
        //start signature
        String headtosign = JDomUtils.element2StringPlain(ebank_root.getChild("head"), RequestContextUtils.getCharset());
        String bodytosign = JDomUtils.element2StringPlain(ebank_root.getChild("body"), RequestContextUtils.getCharset());
        // The signature covers head then body; anything added to the body after this line would
        // not be signed.
        String reqstMsg = headtosign + bodytosign;
        String sign = GLBPacker.sign(reqstMsg);
        JDomUtils.addChild(ebank_root, "sign", sign);
        sign = JDomUtils.element2StringPlain(ebank_root.getChild("sign"), RequestContextUtils.getCharset());

        // The outgoing text is built from the signed string and the serialized sign element, each
        // passed through replaceBlank, instead of serializing the whole ebank_root.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><ebank>" + GLBStringUtils.replaceBlank(reqstMsg) + GLBStringUtils.replaceBlank(sign) + "</ebank>";
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String response) {
        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();
        // GLBTransferParser sets the result on the payment objects in place, and the response
        // below wraps that same list.
        GLBTransferParser.parseTransfer(paymentInfos,response);
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }
}
