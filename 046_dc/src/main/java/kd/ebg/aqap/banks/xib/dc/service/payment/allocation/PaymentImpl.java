package kd.ebg.aqap.banks.xib.dc.service.payment.allocation;

import com.google.gson.JsonObject;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xib.dc.service.helper.XMB_Packer;
import kd.ebg.aqap.banks.xib.dc.service.payment.QueryImpl;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 资金调拨(IESI109006)：本行账户间的资金上划、下拨
 * transId 为该笔付款的银行明细流水号，结果由 QueryImpl(IESI109008) 查询，应答与单笔转账相同
 */
public class PaymentImpl extends AbstractPayImpl implements IPay {

    private static final String TRANS_CODE = "IESI109006";

    private static final String PROJECT = "ebg-aqap-banks-xib-dc";

    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        XMB_Packer.configFactory(connectionFactory);
    }

    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryImpl.class;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return "pay_for_capital_allocation".equals(paymentInfo.getSubBizType());
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        PaymentInfo info = bankPayRequest.getPaymentInfos().get(0);
        JsonObject reqBody = new JsonObject();
        reqBody.addProperty("transId", info.getBankDetailSeqID()); // 交易流水号
        reqBody.addProperty("payAcctNo", info.getAccNo()); // 转出账号
        reqBody.addProperty("payAcctName", info.getAccName()); // 转出户名
        reqBody.addProperty("rcvAcctNo", info.getIncomeAccNo()); // 转入账号
        reqBody.addProperty("rcvAcctName", info.getIncomeAccName()); // 转入户名
        reqBody.addProperty("amount", kd.ebg.aqap.banks.xib.dc.service.payment.pay.PaymentImpl.amount(info)); // 金额
        reqBody.addProperty("currency", StringUtils.isEmpty(info.getCurrency()) ? "CNY" : info.getCurrency()); // 币种
        reqBody.addProperty("purpose", info.getUseCN() == null ? "" : info.getUseCN()); // 用途（资金上划、资金下拨）
        reqBody.addProperty("remark", info.getExplanation() == null ? "" : info.getExplanation()); // 附言
        return XMB_Packer.sign(XMB_Packer.createHeadRoot(TRANS_CODE, reqBody));
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String respMsg) {
        return kd.ebg.aqap.banks.xib.dc.service.payment.pay.PaymentImpl.parseTransfer(bankPayRequest.getPaymentInfos(), respMsg);
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return TRANS_CODE;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("资金调拨(IESI109006)", "PaymentImpl_7", PROJECT, new Object[0]);
    }
}
