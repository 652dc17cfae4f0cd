/*
 * Builds and reads the bank message for a single fund-allocation transfer between two accounts.
 * pack reads only the first payment of the request and fills a common header with a fixed
 * transaction code, using the package id as the transaction number. It then adds payer, payee,
 * amount and transfer-type fields, serializes the XML in the request charset and wraps it with
 * TCommon.createCommonMsg. recv unwraps the bank reply with TCommon.parseRecvMsg before parse
 * reads the reply head's code and sets the payment list's state. The final result is left to
 * QryAllocPaymentImpl, the default query class, which looks the payment up by the same package id.
 */
package kd.ebg.aqap.banks.bbgb.cms.services.payment.allocation;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bbgb.cms.utils.TCommon;
import kd.ebg.aqap.banks.bbgb.cms.utils.TPacker;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class AllocPaymentImpl extends AbstractPayImpl implements IPay {
    private static final EBGLogger log = EBGLogger.getInstance().getLogger(AllocPaymentImpl.class);
    @Override
    public String recv(InputStream is) {
        return TCommon.parseRecvMsg(super.recv(is));
    }

    public int getBatchSize() {
        return 0;
    }

    public Class<? extends IQueryPay> defaultQueryClass() {
        return QryAllocPaymentImpl.class;
    }

    public String pack(BankPayRequest bankRequest) {
        //获取收/付方信息
        List<PaymentInfo> fromInfos = bankRequest.getPaymentInfos();
        // Only the first payment is sent; an empty list makes get(0) throw
        // IndexOutOfBoundsException before any message is built.
        PaymentInfo info = fromInfos.get(0);
        String tr_code = "300216";
        // The package id doubles as the transaction number here and as cert_no/req_no in the
        // status query, which is how the query finds this transfer.
        String tran_no = info.getPackageId();
        //生成报文头
        Element root = TPacker.createCommonHead(tr_code, tran_no);
        Element body = root.getChild("body");
        JDomUtils.addChild(body, "pay_acno", info.getAccNo());
        JDomUtils.addChild(body, "pay_cur_code", info.getCurrency());
        JDomUtils.addChild(body, "pay_acname", info.getAccName());
        JDomUtils.addChild(body, "rcv_acno", info.getIncomeAccNo());
        // The receiving currency is the payer's currency, so the message never describes a
        // cross-currency allocation.
        JDomUtils.addChild(body, "rcv_cur_code", info.getCurrency());
        JDomUtils.addChild(body, "rcv_acname", info.getIncomeAccName());

        // Truncates to two decimals rather than rounding, and toPlainString avoids exponent
        // notation: 12.345 becomes "12.34" and 100 becomes "100.00".
        String amount = info.getAmount().setScale(2, BigDecimal.ROUND_DOWN).toPlainString();
        JDomUtils.addChild(body, "amt", amount);
        // An empty or unrecognized usage throws here, so pack returns no message at all.
        JDomUtils.addChild(body, "transtype", getTransType(info.getUseCn()));
        JDomUtils.addChild(body, "purpose", info.getExplanation());
        // The postscript element is sent empty rather than omitted.
        JDomUtils.addChild(body, "postscript", "");

        String charset = RequestContextUtils.getCharset();
        String xmlMsg = JDomUtils.root2StringWithoutXMLDeclaration(root, charset);
        log.info("---划拨:" + xmlMsg);
        xmlMsg = TCommon.createCommonMsg(xmlMsg);
        return xmlMsg;
    }

    public EBBankPayResponse parse(BankPayRequest bankRequest, String resp) {
        List<PaymentInfo> payInfos = bankRequest.getPaymentInfos();
        String charset = RequestContextUtils.getCharset();
        Element root = JDomUtils.string2Root(resp, charset);
        Element head = root.getChild("head");
        BankResponse response = TCommon.parseBankResponse(head);
        // Only the exact head code "0_0000" counts as submitted; "8_0000" leaves the outcome
        // unknown for the query to settle, and any other code, including a missing one, marks the
        // payment failed.
        if("0_0000".equals(response.getResponseCode())){
            EBGBusinessUtils.setPaymentState(payInfos, PaymentState.SUBMITED,  "", response.getResponseCode(), response.getResponseMessage());
        }else if("8_0000".equals(response.getResponseCode())){
            EBGBusinessUtils.setPaymentState(payInfos, PaymentState.UNKNOWN,  "", response.getResponseCode(), response.getResponseMessage());
        }else {
            EBGBusinessUtils.setPaymentState(payInfos, PaymentState.FAIL,  "", response.getResponseCode(), response.getResponseMessage());
        }
        return new EBBankPayResponse(payInfos);
    }

    public String getDeveloper() {
        return null;
    }

    public String getBizCode() {
        return null;
    }

    public String getBizDesc() {
        return null;
    }

    @Override
    public boolean match(PaymentInfo bankPaymentRequestInfo) {
        return false;
    }

    /**
     * Maps the usage text to the bank's transfer type: "资金上划" gives "0" and "资金下拨" gives "1".
     * Empty input and any other text throw a service exception. The comparison texts are loaded
     * through ResManager under fixed keys, so useCn must equal those loaded strings exactly.
     */
    public String getTransType(String useCn){
        if (StringUtils.isEmpty(useCn)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("用途不能为空。","AllocPaymentImpl_2","ebg-aqap-banks-bbgb-cms", new Object[0]));
        }
        if(!ResManager.loadKDString("资金上划","AllocPaymentImpl_3","ebg-aqap-banks-bbgb-cms",new Object[0]).equals(useCn)&&
             !ResManager.loadKDString("资金下拨","AllocPaymentImpl_4","ebg-aqap-banks-bbgb-cms",new Object[0]).equals(useCn)){
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("用途和划拨不符。","AllocPaymentImpl_5","ebg-aqap-banks-bbgb-cms",new Object[0]));
        }
        if(ResManager.loadKDString("资金上划","AllocPaymentImpl_3","ebg-aqap-banks-bbgb-cms",new Object[0]).equals(useCn)){
            return "0";
        }else if(ResManager.loadKDString("资金下拨","AllocPaymentImpl_4","ebg-aqap-banks-bbgb-cms",new Object[0]).equals(useCn)){
            return "1";
        }else{
            return "";
        }
    }
}
