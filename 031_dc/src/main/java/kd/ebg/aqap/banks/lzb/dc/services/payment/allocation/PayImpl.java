package kd.ebg.aqap.banks.lzb.dc.services.payment.allocation;

import java.math.RoundingMode;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.lzb.dc.services.LZB_DC_Packer;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 资金调拨（300216）：同一客户名下账户间的单笔划拨，受理后由 200205 查询最终状态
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
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("资金调拨不支持批量",
                    "PayImpl_5", "ebg-aqap-banks-lzb-dc"));
        }
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        Element ap = LZB_DC_Packer.createCommonHead(getBizCode(), paymentInfo.getBankDetailSeqId(), "0");
        Element body = ap.getChild("body");
        JDomUtils.addChild(body, "pay_acno", paymentInfo.getAccNo()); // 付款账号
        JDomUtils.addChild(body, "pay_cur_code", paymentInfo.getCurrency()); // 付款币种
        JDomUtils.addChild(body, "pay_acname", paymentInfo.getAccName()); // 付款户名
        JDomUtils.addChild(body, "rcv_acno", paymentInfo.getIncomeAccNo()); // 收款账号
        JDomUtils.addChild(body, "rcv_cur_code", paymentInfo.getCurrency()); // 收款币种
        JDomUtils.addChild(body, "rcv_acname", paymentInfo.getIncomeAccName()); // 收款户名
        JDomUtils.addChild(body, "amt", paymentInfo.getAmount().setScale(2, RoundingMode.DOWN).toPlainString()); // 金额
        JDomUtils.addChild(body, "postscript", paymentInfo.getExplanation() == null ? "" : paymentInfo.getExplanation()); // 附言
        return LZB_DC_Packer.createCommonMsg(ap);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        return kd.ebg.aqap.banks.lzb.dc.services.payment.company.PayImpl.parsePayResponse(bankPayRequest, rspStr);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return isAllocation(paymentInfo);
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "300216";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("资金调拨(300216)", "PayImpl_4", "ebg-aqap-banks-lzb-dc");
    }
}
