/*
 * Asks the bank for the status of an allocation transfer sent by AllocPaymentImpl and turns the
 * answer into a payment state. pack takes the first payment of the request and uses the
 * request-context sequence as the transaction number. It places the package id, which the payment
 * message used as its transaction number, in both cert_no and req_no, together with the
 * submit-success date. parse first checks the reply head. Only when the query itself succeeded
 * does it read the body's stat code and map it to success, failure, in-progress or unknown.
 */
package kd.ebg.aqap.banks.bbgb.cms.services.payment.allocation;

import java.io.InputStream;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bbgb.cms.utils.TCommon;
import kd.ebg.aqap.banks.bbgb.cms.utils.TPacker;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class QryAllocPaymentImpl extends AbstractQueryPayImpl implements IQueryPay {
    private static final EBGLogger log = EBGLogger.getInstance().getLogger(QryAllocPaymentImpl.class);
    @Override
    public String recv(InputStream is) {
        return TCommon.parseRecvMsg(super.recv(is));
    }

    public int getBatchSize() {
        return 0;
    }

    public String pack(BankPayRequest bankRequest) {
        //获取收/付方信息
        List<PaymentInfo> fromInfos = bankRequest.getPaymentInfos();
        PaymentInfo info = fromInfos.get(0);
        String tr_code = "200205";
        // Unlike the payment message, the header number comes from the current request sequence;
        // the original transfer is identified by the package id in the body instead.
        String tran_no = RequestContextUtils.getRequestContext().getBankRequestSeq();
        //生成报文头
        Element root = TPacker.createCommonHead(tr_code, tran_no);
        Element body = root.getChild("body");
        JDomUtils.addChild(body, "cert_no", info.getPackageId());
        JDomUtils.addChild(body, "req_no", info.getPackageId());
        //交易日期
        String tr_date = info.getSubmitSuccessTime().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        JDomUtils.addChild(body, "tr_acdt", tr_date);
        JDomUtils.addChild(body, "cms_corp_no", "");

        String charset = RequestContextUtils.getCharset();
        String xmlMsg = JDomUtils.root2StringWithoutXMLDeclaration(root, charset);
        log.info("---查询转账交易流水状态:" + xmlMsg);
        xmlMsg = TCommon.createCommonMsg(xmlMsg);
        return xmlMsg;
    }

    public EBBankPayResponse parse(BankPayRequest bankRequest, String resp) {
        List<PaymentInfo> payInfos = bankRequest.getPaymentInfos();
        String charset = RequestContextUtils.getCharset();
        Element root = JDomUtils.string2Root(resp, charset);
        Element head = root.getChild("head");
        BankResponse response = TCommon.parseBankResponse(head);
        // A non-"0_0000" head means the query failed, not the payment, so the state becomes
        // unknown rather than failed and the body is not read.
        if(!"0_0000".equals(response.getResponseCode())){
            EBGBusinessUtils.setPaymentState(payInfos, PaymentState.UNKNOWN,  ResManager.loadKDString("交易结果未知","QryAllocPaymentImpl_0","ebg-aqap-banks-bbgb-cms",new Object[0]), response.getResponseCode(), response.getResponseMessage());
            return new EBBankPayResponse(payInfos);
        }
        Element body = root.getChild("body");
        //stat交易状态
        String stat = body.getChildTextTrim("stat");
        String cert_no = body.getChildTextTrim("cert_no");
        String req_no = body.getChildTextTrim("req_no");
        //serial_no银行交易流水
        String serial_no = body.getChildTextTrim("serial_no");
        String error_info = body.getChildTextTrim("error_info");
        // Builds the detail message from stat and error_info; JDOM's getChildTextTrim returns null
        // for a missing element, which String.format renders as "null".
        String retMsg = String.format(ResManager.loadKDString("银行返回结果[状态：%s","QryAllocPaymentImpl_6","ebg-aqap-banks-bbgb-cms",new Object[0]), stat)
                +String.format(ResManager.loadKDString("; 说明信息：%s]","QryAllocPaymentImpl_7","ebg-aqap-banks-bbgb-cms",new Object[0]), error_info);
        // Success stores a fixed "交易成功" text instead of the bank's error_info.
        if ("1".equals(stat) || "5".equals(stat) || "6".equals(stat)) {
            EBGBusinessUtils.setPaymentState(payInfos, PaymentState.SUCCESS,  ResManager.loadKDString("交易成功","QryAllocPaymentImpl_3","ebg-aqap-banks-bbgb-cms",new Object[0]), stat, ResManager.loadKDString("交易成功","QryAllocPaymentImpl_3","ebg-aqap-banks-bbgb-cms",new Object[0]));
        } else if ("F".equals(stat) || "3".equals(stat)
                || "4".equals(stat) || "8".equals(stat)) {
            EBGBusinessUtils.setPaymentState(payInfos, PaymentState.FAIL,  ResManager.loadKDString("交易失败","QryAllocPaymentImpl_4","ebg-aqap-banks-bbgb-cms",new Object[0]), stat, retMsg);
        } else if ("0".equals(stat) || "2".equals(stat)
                || "7".equals(stat) || "9".equals(stat)
                || "Z".equals(stat) || "A".equals(stat)
                || "S".equals(stat) || "R".equals(stat)) {
            // These codes mean the bank is still processing, so the payment stays in the submitted
            // state.
            EBGBusinessUtils.setPaymentState(payInfos, PaymentState.SUBMITED,  ResManager.loadKDString("银行处理中","QryAllocPaymentImpl_5","ebg-aqap-banks-bbgb-cms",new Object[0]), stat, retMsg);
        } else {
            // Any other stat, including a missing one, leaves the payment unknown with the bank's
            // text attached.
            EBGBusinessUtils.setPaymentState(payInfos, PaymentState.UNKNOWN,  ResManager.loadKDString("交易结果未知","QryAllocPaymentImpl_0","ebg-aqap-banks-bbgb-cms",new Object[0]), stat, retMsg);
        }
        return new EBBankPayResponse(payInfos);
    }

    public String getDeveloper() {
        return null;
    }

    public String getBizCode() {
        // Returns the same transaction code that pack puts in the header.
        return "200205";
    }

    public String getBizDesc() {
        return null;
    }
}
