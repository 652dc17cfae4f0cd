package kd.ebg.aqap.banks.lzb.dc.services.payment.company;

import java.math.BigDecimal;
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
 * 对外支付（300001）：单笔转账，同行、跨行均可；受理结果为已提交，最终状态由 200205 查询确定
 */
public class PayImpl extends AbstractPayImpl implements IPay {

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
        if (bankPayRequest.getPaymentInfos().size() > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("对外支付不支持批量",
                    "PayImpl_0", "ebg-aqap-banks-lzb-dc"));
        }
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        // 请求流水号取银行明细流水号，查询时以它找到这笔付款
        Element ap = LZB_DC_Packer.createCommonHead(getBizCode(), paymentInfo.getBankDetailSeqId(), "0");
        Element body = ap.getChild("body");
        JDomUtils.addChild(body, "pay_acno", paymentInfo.getAccNo()); // 付款账号
        JDomUtils.addChild(body, "pay_cur_code", paymentInfo.getCurrency()); // 付款币种
        JDomUtils.addChild(body, "pay_acname", paymentInfo.getAccName()); // 付款户名
        JDomUtils.addChild(body, "rcv_acno", paymentInfo.getIncomeAccNo()); // 收款账号
        JDomUtils.addChild(body, "rcv_cur_code", paymentInfo.getCurrency()); // 收款币种
        JDomUtils.addChild(body, "rcv_acname", paymentInfo.getIncomeAccName()); // 收款户名
        JDomUtils.addChild(body, "rcv_bank_no", nullAsBlank(paymentInfo.getIncomeCnaps())); // 收款行行号
        JDomUtils.addChild(body, "rcv_bank_name", nullAsBlank(paymentInfo.getIncomeBankName())); // 收款行名称
        JDomUtils.addChild(body, "amt", paymentInfo.getAmount().setScale(2, RoundingMode.DOWN).toPlainString()); // 金额
        JDomUtils.addChild(body, "bank_flag", paymentInfo.is2SameBank() ? "0" : "1"); // 0 同行 1 他行
        JDomUtils.addChild(body, "area_flag", paymentInfo.is2SameCity() ? "0" : "1"); // 0 同城 1 异地
        JDomUtils.addChild(body, "urgency_flag", paymentInfo.is2Urgent() ? "1" : "0"); // 1 加急
        JDomUtils.addChild(body, "purpose", nullAsBlank(paymentInfo.getExplanation())); // 用途
        JDomUtils.addChild(body, "postscript", nullAsBlank(paymentInfo.getExplanation())); // 附言
        return LZB_DC_Packer.createCommonMsg(ap);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        return parsePayResponse(bankPayRequest, rspStr);
    }

    /**
     * 付款受理应答：成功为已提交，其余为结果未知，留待查询确定
     */
    public static EBBankPayResponse parsePayResponse(BankPayRequest bankPayRequest, String rspStr) {
        Element ap = LZB_DC_Parser.parseRoot(rspStr);
        BankResponse response = LZB_DC_Parser.parseBankResponse(ap);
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

    private static String nullAsBlank(String value) {
        return value == null ? "" : value;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return "pay".equalsIgnoreCase(paymentInfo.getSubBizType());
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "300001";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("对外支付(300001)", "PayImpl_3", "ebg-aqap-banks-lzb-dc");
    }
}
