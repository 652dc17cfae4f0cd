/*
 * Shared template for the two single-transfer transactions. pack builds the common head with the
 * payment's detail sequence id as the request number and writes the payer and payee fields. It
 * calls the two hooks at fixed points so that subclasses can insert their extra elements in the
 * order the body expects. parse records only whether the bank accepted the request; the final
 * outcome is set later by QueryPayImpl, which defaultQueryClass names.
 */
package kd.ebg.aqap.banks.lzb.dc.services.payment;

import java.math.RoundingMode;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.lzb.dc.services.LZB_DC_Packer;
import kd.ebg.aqap.banks.lzb.dc.services.LZB_DC_Parser;
import kd.ebg.aqap.banks.lzb.dc.services.payment.allocation.QueryPayImpl;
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
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 对外支付（300001）、资金调拨（300216）的公共部分：单笔转账，报文相同（对外支付另有收款行和标志字段）；
 * 受理结果为已提交，最终状态由 QueryPayImpl（200205）查询确定
 */
public abstract class LZBTransferPayImpl extends AbstractPayImpl implements IPay {

    /**
     * 一次提交多笔时的提示
     */
    protected abstract String batchNotSupportedText();

    /**
     * 收款户名之后、金额之前的收款行字段，默认没有
     */
    protected void packPayeeBank(Element body, PaymentInfo paymentInfo) {
    }

    /**
     * 金额之后、附言之前的标志和用途字段，默认没有
     */
    protected void packFlags(Element body, PaymentInfo paymentInfo) {
    }

    /**
     * Together with the size check in pack, this keeps each request to one payment.
     */
    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        // A list of one passes; an empty list reaches get(0), which throws
        // IndexOutOfBoundsException.
        if (bankPayRequest.getPaymentInfos().size() > 1) {
            throw EBExceiptionUtil.serviceException(batchNotSupportedText());
        }
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        // 请求流水号取银行明细流水号，查询时以它找到这笔付款
        Element ap = LZB_DC_Packer.createCommonHead(getBizCode(), paymentInfo.getBankDetailSeqId(), "0");
        Element body = ap.getChild("body");
        JDomUtils.addChild(body, "pay_acno", paymentInfo.getAccNo()); // 付款账号
        JDomUtils.addChild(body, "pay_cur_code", paymentInfo.getCurrency()); // 付款币种
        JDomUtils.addChild(body, "pay_acname", paymentInfo.getAccName()); // 付款户名
        JDomUtils.addChild(body, "rcv_acno", paymentInfo.getIncomeAccNo()); // 收款账号
        // The payee currency is the payer's currency; no separate currency is taken for the payee.
        JDomUtils.addChild(body, "rcv_cur_code", paymentInfo.getCurrency()); // 收款币种
        JDomUtils.addChild(body, "rcv_acname", paymentInfo.getIncomeAccName()); // 收款户名
        // Element order in the body follows call order, so the payee bank fields come right after
        // rcv_acname and the flags (below) right after amt.
        packPayeeBank(body, paymentInfo);
        // Extra decimals are cut, not rounded: 100.129 becomes "100.12". toPlainString keeps large
        // amounts out of exponent notation.
        JDomUtils.addChild(body, "amt", paymentInfo.getAmount().setScale(2, RoundingMode.DOWN).toPlainString()); // 金额
        packFlags(body, paymentInfo);
        JDomUtils.addChild(body, "postscript", nullAsBlank(paymentInfo.getExplanation())); // 附言
        return LZB_DC_Packer.createCommonMsg(ap);
    }

    /**
     * 付款受理应答：成功为已提交，其余为结果未知，留待查询确定
     */
    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        Element ap = LZB_DC_Parser.parseRoot(rspStr);
        BankResponse response = LZB_DC_Parser.parseBankResponse(ap);
        // Any reply that is not a success, even an explicit bank error, is set to UNKNOWN rather
        // than FAIL, leaving the final state to the status query.
        if (LZB_DC_Parser.isSuccess(response)) {
            EBGBusinessUtils.setPaymentState(bankPayRequest.getPaymentInfos(), PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "PayImpl_1", "ebg-aqap-banks-lzb-dc"),
                    response.getResponseCode(), response.getResponseMessage());
        } else {
            EBGBusinessUtils.setPaymentState(bankPayRequest.getPaymentInfos(), PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "PayImpl_2", "ebg-aqap-banks-lzb-dc"),
                    response.getResponseCode(), response.getResponseMessage());
        }
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    /**
     * Protected so the subclass hooks can send null texts as empty elements too.
     */
    protected static String nullAsBlank(String value) {
        return value == null ? "" : value;
    }

    @Override
    public String getDeveloper() {
        return "";
    }
}
