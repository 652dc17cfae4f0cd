/*
 * Takes only payments whose sub-business type is exactly "pay". It fills both hooks of the shared
 * transfer body: the payee bank number and name come after the payee name, and three flags come
 * after the currency.
 */
package kd.ebg.aqap.banks.xib.dc.service.payment.pay;

import com.google.gson.JsonObject;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xib.dc.service.helper.XMB_Json;
import kd.ebg.aqap.banks.xib.dc.service.payment.XIBTransferPayImpl;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 单笔转账(IESI109007)：对公、对私，行内、跨行
 * transId 为该笔付款的银行明细流水号，QueryImpl(IESI109008) 按它查询结果
 */
public class PaymentImpl extends XIBTransferPayImpl {

    private static final String TRANS_CODE = "IESI109007";

    public PaymentImpl() {
        super(TRANS_CODE);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return "pay".equals(paymentInfo.getSubBizType());
    }

    @Override
    protected void packPayeeBank(JsonObject reqBody, PaymentInfo info) {
        // A missing CNAPS number or bank name is sent as an empty string, so neither field is ever
        // omitted.
        reqBody.addProperty("rcvBankNo", XMB_Json.blank(info.getIncomeCnaps())); // 收款行行号
        reqBody.addProperty("rcvBankName", XMB_Json.blank(info.getIncomeBankName())); // 收款行名
    }

    @Override
    protected void packFlags(JsonObject reqBody, PaymentInfo info) {
        // Each flag is "1" when the payment's own predicate is true and "0" otherwise, so all
        // three fields are always sent.
        reqBody.addProperty("sameBankFlag", info.is2SameBank() ? "1" : "0"); // 行内标志：1 行内，0 跨行
        reqBody.addProperty("privateFlag", info.is2Individual() ? "1" : "0"); // 对私标志
        reqBody.addProperty("urgentFlag", info.is2Urgent() ? "1" : "0"); // 加急标志
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("单笔转账(IESI109007)", "PaymentImpl_6", PROJECT, new Object[0]);
    }
}
