/*
 * Builds and reads the bank's payment status query. pack wraps a header and a body into an "ap"
 * XML root, serialises it in the request charset and passes it through TCommon.createCommonMsg;
 * the body carries the first payment's bank batch sequence id and request date. parse passes the
 * reply through TCommon.parseRecvMsg, checks the header response code and maps the body status
 * code onto every payment in the request. The business code 200205 from getBizCode is also the
 * service code put into the header.
 */
package kd.ebg.aqap.banks.xtb.dc.services.payment;

import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xtb.dc.utils.GLBPacker;
import kd.ebg.aqap.banks.xtb.dc.utils.GLBParser;
import kd.ebg.aqap.banks.xtb.dc.utils.TCommon;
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

public class QueryPaymentImpl extends AbstractQueryPayImpl implements IQueryPay {
    private static final EBGLogger log = EBGLogger.getInstance().getLogger(QueryPaymentImpl.class);

    /**
     * A batch size of one matches pack, which reads only the first payment's fields.
     */
    public int getBatchSize() {
        return 1;
    }

    public String pack(BankPayRequest bankPayRequest) {
        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();
        Element ebank_root = new Element("ap");
        JDomUtils.addChild(ebank_root, GLBPacker.getHeadPackerData2(getBizCode(), paymentInfos, "0"));
        Element body = new Element("body");
        String bankBatchSeqId = paymentInfos[0].getBankBatchSeqId();
        JDomUtils.addChild(body, "cert_no", "");
        JDomUtils.addChild(body, "req_no", bankBatchSeqId);
        // The transaction date is the first payment's request time formatted as eight digits:
        // year, then month, then day.
        JDomUtils.addChild(body, "tr_acdt", paymentInfos[0].getRequestTime().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        JDomUtils.addChild(body, "cms_corp_no", "");
        JDomUtils.addChild(ebank_root, body);
        String encoding = RequestContextUtils.getCharset();
        String requestMessage = JDomUtils.root2StringWithoutXMLDeclaration(ebank_root, encoding);
        return TCommon.createCommonMsg(requestMessage);
    }

    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        log.info("接受到的报文信息为：" + rspStr);
        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();
        EBBankPayResponse ebBankPayResponse = new EBBankPayResponse();
        String encoding = RequestContextUtils.getCharset();
        // The raw reply goes through TCommon.parseRecvMsg before it is parsed as XML in the same
        // request charset used by pack.
        rspStr = TCommon.parseRecvMsg(rspStr);
        Element bank_root = JDomUtils.string2Root(rspStr, encoding);
        Element head = bank_root.getChild("head");
        Element body = bank_root.getChild("body");
        BankResponse headRsp = GLBParser.parseHeader(head);
        String bankStatus = headRsp.getResponseCode();
        // Any header code other than "0000" leaves every payment UNKNOWN with the bank's code and
        // message, and the body is not read at all.
        if (!"0000".equals(bankStatus)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认","QueryPaymentImpl_0",
                    "ebg-aqap-banks-xtb-dc",new Object[0]), bankStatus, headRsp.getResponseMessage());
            ebBankPayResponse.setPaymentInfos(bankPayRequest.getPaymentInfos());
            return ebBankPayResponse;
        }
        // getChildTextTrim gives null when stat is absent, and that falls to the unknown branch
        // because each comparison puts the literal first.
        String TransStatus = body.getChildTextTrim("stat");
        // 6-交易失败，7-交易被拒绝，9-交易成功，其它：状态不确定
        if ("9".equals(TransStatus)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS, ResManager.loadKDString("交易成功","QueryPaymentImpl_1",
                    "ebg-aqap-banks-xtb-dc",new Object[0]), bankStatus,
                    ResManager.loadKDString("交易成功","QueryPaymentImpl_1", "ebg-aqap-banks-xtb-dc",
                            new Object[0]));
        } else if ("6".equals(TransStatus)) {
            // Codes 6 and 7 both end as FAIL and differ only in the text stored with the payment.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, ResManager.loadKDString("交易失败","QueryPaymentImpl_2",
                    "ebg-aqap-banks-xtb-dc",new Object[0]), bankStatus,
                    ResManager.loadKDString("交易失败","QueryPaymentImpl_2", "ebg-aqap-banks-xtb-dc",
                            new Object[0]));
        }else if("7".equals(TransStatus)){
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, ResManager.loadKDString("交易被拒绝","QueryPaymentImpl_3",
                    "ebg-aqap-banks-xtb-dc",new Object[0]), bankStatus,
                    ResManager.loadKDString("交易被拒绝","QueryPaymentImpl_3", "ebg-aqap-banks-xtb-dc",
                            new Object[0]));
        } else {
            // Any other status code leaves the payments UNKNOWN with an empty description, the
            // bank's header code and a localized "result unknown" message.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", bankStatus,
                    ResManager.loadKDString("交易结果未知","QueryPaymentImpl_4", "ebg-aqap-banks-xtb-dc", new Object[0]));
        }
        // The response returns the request's own payment list rather than a newly built one.
        ebBankPayResponse.setPaymentInfos(bankPayRequest.getPaymentInfos());
        return ebBankPayResponse;
    }

    public String getDeveloper() {
        return "dev";
    }

    public String getBizCode() {
        return "200205";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("支付状态查询","QueryPaymentImpl_5",
                "ebg-aqap-banks-xtb-dc",new Object[0]);
    }
}
