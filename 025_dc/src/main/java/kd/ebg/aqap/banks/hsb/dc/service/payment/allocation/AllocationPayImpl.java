package kd.ebg.aqap.banks.hsb.dc.service.payment.allocation;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hsb.dc.HSB_DC_Packer;
import kd.ebg.aqap.banks.hsb.dc.service.payment.HSBPayHelper;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 资金划拨（300216交易）：单笔转账，受理结果为已提交，最终状态由 AllocationQueryPayImpl（200205交易）查询确定
 */
public class AllocationPayImpl extends AbstractPayImpl implements IPay {

    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return AllocationQueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        Element ap = HSBPayHelper.packSinglePay(getBizCode(), bankPayRequest.getPaymentInfos());

        return HSB_DC_Packer.createMsg(ap);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseStr) {
        HSBPayHelper.parseSubmit(bankPayRequest.getPaymentInfos(), responseStr);
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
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
        return ResManager.loadKDString("资金划拨(300216交易)", "AllocationPayImpl_0", "ebg-aqap-banks-hsb-dc", new Object[0]);
    }
}
