/*
 * Asks the bank for the outcome of an earlier single transfer and maps the answer onto payment
 * states. pack builds a "1002" message that names the original transfer by its submit date and
 * bank detail sequence id. parse reads the head code and TxStatus with the same rules as
 * PaymentImpl.parse, and adds localized messages. Unlike the payment path, the request is
 * serialized directly without HBNXS_headPacker.getMsg. The reply is also parsed as XML directly,
 * without the HBNXS_Parser.getMsg step.
 */
package kd.ebg.aqap.banks.hbnxs.dc.services.payment;

import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hbnxs.dc.services.utils.HBNXS_Parser;
import kd.ebg.aqap.banks.hbnxs.dc.services.utils.HBNXS_headPacker;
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

public class QryPaymentImpl extends AbstractQueryPayImpl implements IQueryPay {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(QryPaymentImpl.class);
    public QryPaymentImpl() {
    }

    @Override
    public int getBatchSize() {
        // The batch size is 0 here, unlike the payment's 1. pack still reads only the first
        // PaymentInfo of whatever list it receives.
        return 0;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        // Only the first payment is put in the query. parse below still sets the same state on
        // every PaymentInfo in the request.
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        Element root = HBNXS_headPacker.buildHead(paymentInfo.getBankDetailSeqId(),
                "1002");
        Element body = root.getChild("body");
        // OldTxDate is the date part of the submit success time as eight digits: year, month, day.
        // A PaymentInfo with no submit success time fails here.
        JDomUtils.addChild(body, "OldTxDate",
                paymentInfo.getSubmitSuccessTime().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        // OldSeqNo repeats the id that PaymentImpl passed to buildHead. The same id also starts
        // this query's head on the line above.
        JDomUtils.addChild(body, "OldSeqNo", paymentInfo.getBankDetailSeqId());
        return JDomUtils.root2StringNoIndentLineNoSeparator(root, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        String encoding = RequestContextUtils.getCharset();
        // The reply is parsed as plain XML in the request charset. The prefix-stripping and
        // decryption step that PaymentImpl applies is not used here.
        Element root = JDomUtils.string2Root(rspStr, encoding);
        BankResponse bankRsp = HBNXS_Parser.parserHead(root);

        // Any head code other than "00000" marks every payment in the request UNKNOWN, together
        // with the bank's code and message.
        if (!"00000".equals(bankRsp.getResponseCode())) {//交易失败
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知","QryPaymentImpl_0",
                            "ebg-aqap-banks-hbnxs-dc",new Object[0]), bankRsp.getResponseCode(), bankRsp.getResponseMessage());
        } else {
            Element body = root.getChild("body");
            String TxStatus = body.getChildText("TxStatus");
            // TxStatus "0" means SUCCESS. Every other value, including a missing TxStatus, is
            // recorded as SUBMITED with the "bank processing" text.
            if ("0".equals(TxStatus)) {//交易成功
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS,
                        ResManager.loadKDString("交易成功","QryPaymentImpl_1",
                                "ebg-aqap-banks-hbnxs-dc",new Object[0]), TxStatus, bankRsp.getResponseMessage());
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                        ResManager.loadKDString("银行处理中","QryPaymentImpl_2",
                                "ebg-aqap-banks-hbnxs-dc",new Object[0]), TxStatus, bankRsp.getResponseMessage());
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
        return ResManager.loadKDString("单笔结果查询(1002)","QryPaymentImpl_3",
                "ebg-aqap-banks-hbnxs-dc",new Object[0]);
    }
}
