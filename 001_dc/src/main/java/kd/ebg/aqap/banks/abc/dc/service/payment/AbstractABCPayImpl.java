/*
 * Holds the packing and parsing shared by the payment trades. A subclass supplies only its trade
 * code, description and batch size, and may change the direction flag through getDcFlag. pack
 * writes one message for the whole request and takes the payer account, currency and batch ID from
 * the first payment, so all payments in a request must share them. parse maps the response onto
 * the payments. Its static helpers setStatesFromDtl and setStateByTransSta are reused by
 * QueryPayImpl, so payment and query responses map TransSta the same way.
 */
package kd.ebg.aqap.banks.abc.dc.service.payment;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.abc.dc.service.ABC_DC_Packer;
import kd.ebg.aqap.banks.abc.dc.service.ABC_DC_Parser;
import kd.ebg.aqap.banks.abc.dc.service.AcntNumberHelper;
import kd.ebg.aqap.banks.abc.dc.utils.MessageUtil;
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
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.BankAcnt;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 农行各付款交易共用的报文：请求流水号为银行批次流水号；Cmp 为本方账户（DbAccNo、DbProv、DbCur、DbAccName），
 * Corp 为批次信息（收付方向 DcFlag：D 付出、C 收取，笔数 TotalNum，总金额 TotalAmt），每笔付款一个 Dtl
 * （SeqNo 为银行明细流水号，对方账户 OppAccNo、OppAccName、OppBankName、OppBankNo，金额 Amt，同行、对私、加急标志，附言 Postscript）。
 * 应答 RespCode 为 0000 时银行已受理，各笔结果在 Dtl（SeqNo、TransSta、TransInfo）中，流水状态见 ABCTransState；
 * 应答没有某笔的结果时该笔为银行处理中，由 QueryPayImpl 确认；其他返回码为交易失败。
 */
public abstract class AbstractABCPayImpl extends AbstractPayImpl implements IPay {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(AbstractABCPayImpl.class);

    /**
     * Protected so subclasses look up their descriptions in the same resource project.
     */
    protected static final String PROJECT = "ebg-aqap-banks-abc-dc";

    /** 批量付款接口一个包的最多笔数 */
    public static final int BATCH_SIZE = 200;

    /** 收付方向：付出 */
    public static final String DC_PAY = "D";

    /** 收付方向：收取（批扣） */
    public static final String DC_COLLECT = "C";

    /**
     * 收付方向，默认付出
     */
    protected String getDcFlag() {
        // Written to Corp/DcFlag; a subclass returns DC_COLLECT to send C instead.
        return DC_PAY;
    }

    /**
     * 由付款路由（PretreatmentImpl）按实现类名选择，不按 match 选择
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return false;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // Every subclass falls back to the shared CQRT01 status query.
        return QueryPayImpl.class;
    }

    @Override
    public String getDeveloper() {
        return "kingdee";
    }

    @Override
    public String pack(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // The list must be non-empty, or get(0) throws. The first payment's batch ID becomes
        // ReqSeqNo, which QueryPayImpl later sends as OReqSeqNo.
        PaymentInfo first = paymentInfos.get(0);
        Element root = ABC_DC_Packer.createABCRoot4New(getBizCode(), first.getBankBatchSeqID());

        Element cmp = JDomUtils.addChild(root, "Cmp");
        JDomUtils.addChild(cmp, "DbAccNo", first.getAccNo());
        // DbProv comes from the payment's area code, or else from the first two digits of the
        // account number.
        JDomUtils.addChild(cmp, "DbProv", AcntNumberHelper.getAreaCodeByAcnt(toAcnt(first)));
        JDomUtils.addChild(cmp, "DbCur", first.getCurrency());
        // A null name becomes an empty element rather than a missing one.
        JDomUtils.addChild(cmp, "DbAccName", nullAsBlank(first.getAccName()));

        // The total is summed from the raw amounts and rounded once, so 1200.5 and 300 give
        // TotalAmt 1500.50.
        BigDecimal total = BigDecimal.ZERO;
        for (PaymentInfo info : paymentInfos) {
            total = total.add(info.getAmount());
        }
        Element corp = JDomUtils.addChild(root, "Corp");
        JDomUtils.addChild(corp, "DcFlag", getDcFlag());
        JDomUtils.addChild(corp, "TotalNum", String.valueOf(paymentInfos.size()));
        JDomUtils.addChild(corp, "TotalAmt", formatAmount(total));

        for (PaymentInfo info : paymentInfos) {
            Element dtl = JDomUtils.addChild(root, "Dtl");
            // SeqNo is the key that parse uses to match each response Dtl back to its payment.
            JDomUtils.addChild(dtl, "SeqNo", info.getBankDetailSeqID());
            JDomUtils.addChild(dtl, "OppAccNo", info.getIncomeAccNo());
            JDomUtils.addChild(dtl, "OppAccName", nullAsBlank(info.getIncomeAccName()));
            JDomUtils.addChild(dtl, "OppBankName", nullAsBlank(info.getIncomeBankName()));
            JDomUtils.addChild(dtl, "OppBankNo", nullAsBlank(info.getIncomeCnaps()));
            JDomUtils.addChild(dtl, "Amt", formatAmount(info.getAmount()));
            // Each flag is sent as 1 for true and 0 for false.
            JDomUtils.addChild(dtl, "SameBank", info.is2SameBank() ? "1" : "0");
            JDomUtils.addChild(dtl, "Personal", info.is2Individual() ? "1" : "0");
            JDomUtils.addChild(dtl, "Urgent", info.is2Urgent() ? "1" : "0");
            JDomUtils.addChild(dtl, "Postscript", MessageUtil.getFixed30PostScript(info.getExplanation()));
        }
        // Adds the flag and the length header in front of the XML.
        String message = ABC_DC_Packer.covert2ABCMessage(root);
        logger.info("农行" + getBizCode() + "付款请求报文：" + message);
        return message;
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        Element root = ABC_DC_Parser.parseString2Root(responseStr);
        BankResponse rsp = ABC_DC_Parser.parseHeader(root);
        // The code is compared ignoring case. Any other code fails every payment in the request
        // with the bank's code and message, and the Dtl elements are not read.
        if (!ABC_DC_Parser.SUCCESS.equalsIgnoreCase(rsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL,
                    ResManager.loadKDString("交易失败", "AbstractABCPayImpl_0", PROJECT, new Object[0]),
                    rsp.getResponseCode(), rsp.getResponseMessage());
            return new EBBankPayResponse(paymentInfos);
        }
        // Payments whose SeqNo appears in a Dtl take their state from its TransSta.
        setStatesFromDtl(root, paymentInfos, rsp);
        // A payment still SUBMITTING here had no matching Dtl, so it is marked SUBMITED (accepted
        // but unresolved), and its final state is left to the status query.
        for (PaymentInfo info : paymentInfos) {
            if (info.getStatus() == PaymentState.SUBMITTING.getId()) {
                EBGBusinessUtils.setPaymentState(info, PaymentState.SUBMITED,
                        ResManager.loadKDString("银行已受理", "AbstractABCPayImpl_1", PROJECT, new Object[0]),
                        rsp.getResponseCode(), rsp.getResponseMessage());
            }
        }
        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * 按应答中各 Dtl 的 TransSta 设置对应付款（按 SeqNo 找付款）的状态
     */
    static void setStatesFromDtl(Element root, List<PaymentInfo> paymentInfos, BankResponse rsp) {
        List<?> dtls = root.getChildren("Dtl");
        for (Object obj : dtls) {
            Element dtl = (Element) obj;
            // Matched on the bank detail sequence ID, the same value written as SeqNo in pack.
            PaymentInfo info = EBGBusinessUtils.selectPaymentInfo(paymentInfos, dtl.getChildTextTrim("SeqNo"));
            // A Dtl whose SeqNo matches no payment in this request is skipped.
            if (info == null) {
                continue;
            }
            String transInfo = dtl.getChildTextTrim("TransInfo");
            setStateByTransSta(info, dtl.getChildTextTrim("TransSta"),
                    StringUtils.isEmpty(transInfo) ? rsp.getResponseMessage() : transInfo);
        }
    }

    /**
     * 流水状态：4 成功，5 失败，1 待复核、2 待发送、3 正在发送、6 落地、7 预约为银行处理中，其他未知
     */
    static void setStateByTransSta(PaymentInfo info, String transSta, String bankMsg) {
        String desc = ABCTransState.getValue(transSta);
        // A null status becomes empty and lands in the UNKNOWN branch; for example, 6 gives
        // SUBMITED and 9 gives UNKNOWN.
        String status = transSta == null ? "" : transSta;
        if ("4".equals(status)) {
            EBGBusinessUtils.setPaymentState(info, PaymentState.SUCCESS, desc, status, bankMsg);
        } else if ("5".equals(status)) {
            EBGBusinessUtils.setPaymentState(info, PaymentState.FAIL, desc, status, bankMsg);
        } else if ("1".equals(status) || "2".equals(status) || "3".equals(status) || "6".equals(status) || "7".equals(status)) {
            EBGBusinessUtils.setPaymentState(info, PaymentState.SUBMITED, desc, status, bankMsg);
        } else {
            EBGBusinessUtils.setPaymentState(info, PaymentState.UNKNOWN, desc, status, bankMsg);
        }
    }

    /**
     * Copies the fields that AcntNumberHelper reads, the account number and area code, plus the
     * name.
     */
    static BankAcnt toAcnt(PaymentInfo info) {
        BankAcnt acnt = new BankAcnt();
        acnt.setAccNo(info.getAccNo());
        acnt.setAccName(info.getAccName());
        acnt.setAreaCode(info.getAreaCode());
        return acnt;
    }

    private static String formatAmount(BigDecimal amount) {
        // Two decimals, rounded half-up, in plain notation: 12.345 gives 12.35, and a value held
        // as 1E+3 gives 1000.00.
        return amount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    private static String nullAsBlank(String s) {
        return s == null ? "" : s;
    }
}
