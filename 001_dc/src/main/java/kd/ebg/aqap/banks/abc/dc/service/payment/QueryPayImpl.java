/*
 * Asks the bank for the current state of payments already sent by the AbstractABCPayImpl trades.
 * pack identifies the original submission by its batch ID and lists each payment's SeqNo. parse
 * reuses AbstractABCPayImpl.setStatesFromDtl, so TransSta maps to the same states as in the
 * payment response. Unlike the payment parse, a non-success code here throws instead of failing
 * the payments, so a rejected query leaves their states as they were.
 */
package kd.ebg.aqap.banks.abc.dc.service.payment;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.abc.dc.service.ABC_DC_Packer;
import kd.ebg.aqap.banks.abc.dc.service.ABC_DC_Parser;
import kd.ebg.aqap.banks.abc.dc.service.AcntNumberHelper;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 农行付款交易状态查询（CQRT01），各付款交易共用：按原请求流水号（银行批次流水号）OReqSeqNo 和各笔 SeqNo 查询，
 * 应答各 Dtl 的 TransSta 见 ABCTransState；应答没有的付款保持原状态，查询失败时抛出异常。
 */
public class QueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    private static final String PROJECT = "ebg-aqap-banks-abc-dc";

    @Override
    public int getBatchSize() {
        // Uses the payment batch limit of 200, so a full payment batch fits in one query.
        return AbstractABCPayImpl.BATCH_SIZE;
    }

    @Override
    public String pack(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        PaymentInfo first = paymentInfos.get(0);
        // The query gets a fresh sequence for its own ReqSeqNo because each request needs a unique
        // one; the original batch ID goes in OReqSeqNo instead.
        Element root = ABC_DC_Packer.createABCRoot4New(getBizCode(), Sequence.genSequence());
        Element cmp = JDomUtils.addChild(root, "Cmp");
        JDomUtils.addChild(cmp, "DbAccNo", first.getAccNo());
        JDomUtils.addChild(cmp, "DbProv", AcntNumberHelper.getAreaCodeByAcnt(AbstractABCPayImpl.toAcnt(first)));
        JDomUtils.addChild(cmp, "DbCur", first.getCurrency());
        Element corp = JDomUtils.addChild(root, "Corp");
        // Taken from the first payment, so all payments in one query must come from the same
        // submission.
        JDomUtils.addChild(corp, "OReqSeqNo", first.getBankBatchSeqID());
        for (PaymentInfo info : paymentInfos) {
            Element dtl = JDomUtils.addChild(root, "Dtl");
            JDomUtils.addChild(dtl, "SeqNo", info.getBankDetailSeqID());
        }
        return ABC_DC_Packer.covert2ABCMessage(root);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        Element root = ABC_DC_Parser.parseString2Root(responseStr);
        BankResponse rsp = ABC_DC_Parser.parseHeader(root);
        if (!ABC_DC_Parser.SUCCESS.equalsIgnoreCase(rsp.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("农行付款状态查询失败，银行返回：%1$s %2$s",
                    "QueryPayImpl_0", PROJECT, new Object[0]), rsp.getResponseCode(), rsp.getResponseMessage()));
        }
        AbstractABCPayImpl.setStatesFromDtl(root, paymentInfos, rsp);
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        return "kingdee";
    }

    @Override
    public String getBizCode() {
        return "CQRT01";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("付款交易状态查询", "QueryPayImpl_1", PROJECT, new Object[0]);
    }
}
