/*
 * Sends exactly one payment in the single transfer message. pack refuses any other count, keeps
 * the bank detail sequence id on the payment and writes one PayInfo node. parse reads the
 * processing code through Parser and leaves the final outcome to QueryPayImpl. For pay, match is
 * the exact complement of BatchPayImpl's rule, so each pay matches exactly one of the two classes.
 */
package kd.ebg.aqap.banks.adbc.dc.services.payment.singlePay;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.adbc.dc.services.Packer;
import kd.ebg.aqap.banks.adbc.dc.services.payment.ADBCPayImpl;
import kd.ebg.aqap.banks.adbc.dc.services.Parser;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 单笔转账：一个包一笔付款，用于笔数为 1 的对公付款和资金调拨。
 * 银行受理（处理码 S0121）时付款置为银行处理中，其余应答置为交易未确认，结果都由查询确认。
 */
public class SinglePayImpl extends ADBCPayImpl {

    /**
     * 单笔转账报文类型
     */
    private static final String MSG_TYPE = "eb.pay.001.1";

    /**
     * 银行已受理的处理码
     */
    private static final String ACCEPTED_CODE = "S0121";

    /**
     * eb.pay.001.1 doubles as the business code, and SinglePayImpl_4 keys the send-failure text.
     */
    public SinglePayImpl() {
        super(MSG_TYPE, "SinglePayImpl_4");
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("单笔转账", "SinglePayImpl_0", "ebg-aqap-banks-adbc-dc", new Object[0]);
    }

    @Override
    public int getBatchSize() {
        // A batch size of 1 keeps each package to one payment, which pack also checks.
        return 1;
    }

    /**
     * 与 PretreatmentImpl 的路由一致：笔数不超过 1 的对公付款，以及资金调拨
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Examples: pay with totalCount null, 0 or 1 matches; pay with totalCount 2 goes to
        // BatchPayImpl; pay_for_capital_allocation matches at any count; pay_for_salary never
        // matches here.
        String subBizType = paymentInfo.getSubBizType();
        if ("pay".equals(subBizType)) {
            return paymentInfo.getTotalCount() == null || paymentInfo.getTotalCount().intValue() <= 1;
        }
        return "pay_for_capital_allocation".equals(subBizType);
    }

    @Override
    public String pack(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // Refuses a package of zero or several payments, because the message has room for only one
        // PayInfo.
        if (paymentInfos.size() != 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("单笔转账每次只能提交一笔付款", "SinglePayImpl_1", "ebg-aqap-banks-adbc-dc", new Object[0]));
        }
        PaymentInfo paymentInfo = paymentInfos.get(0);
        // The bank detail sequence id is sent as the list code; the bank echoes it as
        // OriginalListCode in the result query, so it is kept on the payment for that query.
        String listCode = paymentInfo.getBankDetailSeqID();
        PaymentInfoSysFiled.set(paymentInfo, "ListCode", listCode);

        Element document = Packer.createDocument(MSG_TYPE);
        Element payInfo = Packer.addChild(document, "PayInfo");
        Packer.addChild(payInfo, "BatchCode", paymentInfo.getBankBatchSeqID());//批次号
        Packer.addChild(payInfo, "ListCode", listCode);//明细唯一编号
        Packer.addChild(payInfo, "PayerAcct", paymentInfo.getAccNo());//付款账号
        Packer.addChild(payInfo, "PayerName", paymentInfo.getAccName());//付款户名
        Packer.addChild(payInfo, "PayeeAcct", paymentInfo.getIncomeAccNo());//收款账号
        Packer.addChild(payInfo, "PayeeName", paymentInfo.getIncomeAccName());//收款户名
        Packer.addChild(payInfo, "PayeeBankCode", paymentInfo.getIncomeCnaps());//收款行行号
        Packer.addChild(payInfo, "PayeeBankName", paymentInfo.getIncomeBankName());//收款行名
        Packer.addChild(payInfo, "Currency", paymentInfo.getCurrency());
        // formatAmount writes 100.5 as "100.50" and throws for 100.005 instead of rounding.
        Packer.addChild(payInfo, "Amount", Packer.formatAmount(paymentInfo.getAmount()));
        Packer.addChild(payInfo, "SameBankFlag", paymentInfo.is2SameBank() ? "1" : "0");//1-行内，0-跨行
        Packer.addChild(payInfo, "UrgentFlag", paymentInfo.is2Urgent() ? "1" : "0");//1-加急，0-普通
        Packer.addChild(payInfo, "PersonalFlag", paymentInfo.is2Individual() ? "1" : "0");//1-对私，0-对公
        Packer.addChild(payInfo, "Remark", paymentInfo.getExplanation());//附言

        // The package id becomes the message id in the header.
        String requestStr = Packer.pack(MSG_TYPE, paymentInfo.getPackageId(), document);
        logger.info("单笔转账请求报文：" + requestStr);
        return requestStr;
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        logger.info("单笔转账应答报文：" + responseStr);
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // parseResponse throws on an empty reply or one without RspnInfo, so no state is set on
        // the payment in those cases.
        BankResponse rsp = Parser.parseResponse(responseStr);
        // With the constant on the left, a reply without ProcessCode (a null code) falls into the
        // UNKNOWN branch.
        if (ACCEPTED_CODE.equals(rsp.getResponseCode())) {
            // The bank's code and message are stored together with the state.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "SinglePayImpl_2", "ebg-aqap-banks-adbc-dc", new Object[0]),
                    rsp.getResponseCode(), rsp.getResponseMessage());
        } else {
            // Any other code leaves the payment unconfirmed rather than failed: the bank may still
            // have taken it.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易未知", "SinglePayImpl_3", "ebg-aqap-banks-adbc-dc", new Object[0]),
                    rsp.getResponseCode(), rsp.getResponseMessage());
        }
        // Wraps the same list whose state was just set.
        return new EBBankPayResponse(paymentInfos);
    }
}
