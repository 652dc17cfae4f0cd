/*
 * Template for single transfers. pack builds the common transfer body with the subclass biz code
 * as tr_code, lets packExtra append fields, then serialises it. parse records only the acceptance
 * result through HSBPayHelper.parseSubmit and returns the request's own payment list.
 */
package kd.ebg.aqap.banks.hsb.dc.service.payment;

import kd.ebg.aqap.banks.hsb.dc.HSB_DC_Packer;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 单笔转账的公共部分，资金划拨、对外支付相同：报文由 HSBPayHelper.packSinglePay 组装（交易码为 getBizCode），
 * 受理结果为已提交，最终状态由 200205 交易查询确定
 */
public abstract class HSBSinglePayImpl extends AbstractPayImpl implements IPay {

    /**
     * 在公共报文体之后追加本交易另有的字段，默认没有
     */
    protected void packExtra(Element body, PaymentInfo paymentInfo) {
    }

    @Override
    public int getBatchSize() {
        // Matches packSinglePay, which refuses lists with more than one payment.
        return 1;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        Element ap = HSBPayHelper.packSinglePay(getBizCode(), bankPayRequest.getPaymentInfos());
        // packExtra runs after the common fields, so subclass elements follow them in the body.
        packExtra(ap.getChild("body"), bankPayRequest.getPaymentInfos().get(0));
        return HSB_DC_Packer.createMsg(ap);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseStr) {
        HSBPayHelper.parseSubmit(bankPayRequest.getPaymentInfos(), responseStr);
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    @Override
    public String getDeveloper() {
        return "";
    }
}
