/*
 * Builds and reads the bank messages for a single intra-group fund transfer with code xhj0008.
 * match picks a payment either when isAllocation accepts it, or when its sub business type is
 * "pay", UseConvertor.isTransfer holds and BankBusinessConfig.isTransferToCompany is false. pack
 * turns that one PaymentInfo into a '#'-separated request ending in "@@@@". parse splits the
 * bank's '#'-separated reply and writes the outcome onto the same PaymentInfo. Later status checks
 * use AllocationQueryPayImpl, which defaultQueryClass names.
 */
package kd.ebg.aqap.banks.hxb.dc.services.payment.allocation;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hxb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.hxb.dc.utils.HXB_DC_Constants;
import kd.ebg.aqap.banks.hxb.dc.utils.Packer;
import kd.ebg.aqap.banks.hxb.dc.utils.ResponseStrUtil;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.utils.UseConvertor;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * @description：集团内资金调拨--xhj0008
 */
public class AllocationPayImpl extends AbstractPayImpl implements IPay, HXB_DC_Constants {
    /**
     * Each request carries one payment, matching the size check in pack.
     */
    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return AllocationQueryPayImpl.class;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "xhj0008";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("集团内资金调拨", "AllocationPayImpl_0", "ebg-aqap-banks-hxb-dc", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return isAllocation(paymentInfo) ||
                ("pay".equalsIgnoreCase(paymentInfo.getSubBizType()) && UseConvertor.isTransfer(paymentInfo) && !BankBusinessConfig.isTransferToCompany());
    }

    @Override
    public String pack(BankPayRequest bankRequest) {
        List<PaymentInfo> payments = bankRequest.getPaymentInfos();
        // Only a list of more than one payment is rejected here, and the message says batch
        // payment is not supported.
        if (payments.size() > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("集团内资金调拨(xhj0008)接口不支持批量付款", "AllocationPayImpl_1", "ebg-aqap-banks-hxb-dc", new Object[0]));
        }
        PaymentInfo info = payments.get(0);
        StringBuilder sb = new StringBuilder();
        // The request fields are the code, package id, payer account, amount, payee account and
        // explanation, each followed by '#', and then the "@@@@" terminator.
        sb.append("xhj0008");
        sb.append('#');
        sb.append(info.getPackageId());
        sb.append('#');
        sb.append(info.getAccNo());
        sb.append('#');
        // The amount is given two decimals with HALF_DOWN rounding, so 100.5 becomes "100.50" and
        // the tie 1.005 becomes "1.00".
        sb.append(info.getAmount().setScale(2, BigDecimal.ROUND_HALF_DOWN).toString());
        sb.append('#');
        sb.append(info.getIncomeAccNo());
        sb.append('#');
        // When the KD flag setting is on, the explanation is built by Packer.getKDExp; an empty
        // explanation goes through the overload that takes an extra "" argument. When the setting
        // is off, the explanation is appended as it stands.
        if (BankBusinessConfig.isAddKDFlagToPay()) {
            if (!StringUtils.isEmpty(info.getExplanation())) {
                sb.append(Packer.getKDExp(info));
            } else {
                sb.append(Packer.getKDExp(info, ""));
            }
        } else {
            sb.append(info.getExplanation());
        }
        sb.append('#');
        sb.append("@@@@");
        return sb.toString();
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankRequest, String responseContent) {
        // The reply passes through ResponseStrUtil.process before it is split on '#'; the first
        // field is the return code.
        responseContent = ResponseStrUtil.process(responseContent);
        List<PaymentInfo> payments = bankRequest.getPaymentInfos();
        PaymentInfo info = payments.get(0);
        String[] ret = StringUtils.split(responseContent, "#");
        // A null or empty split ends in a service exception, and no payment state is set.
        if (ret == null || ret.length < 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回报文为空", "AllocationPayImpl_2", "ebg-aqap-banks-hxb-dc", new Object[0]));
        }
        try {
            String code = ret[0];
            String msg = "";
            // msg is recorded only in the unknown branch below; it carries the first field and,
            // when present, the second field, which the resource text labels as the balance.
            if (ret.length > 1) {
                msg = String.format(ResManager.loadKDString("报文标识:%1$s,余额:%2$s", "AllocationPayImpl_10", "ebg-aqap-banks-hxb-dc", new Object[0]),
                        ret[0], ret[1]);
            } else {
                msg = String.format(ResManager.loadKDString("报文标识:%s", "AllocationPayImpl_11", "ebg-aqap-banks-hxb-dc", new Object[0]), ret[0]);
            }
            // The code is compared case-insensitively. "000000" only marks the payment SUBMITED,
            // meaning the bank accepted it; "EL4114" is a FAIL with the invalid-account reason;
            // any other code is UNKNOWN with the code and msg attached.
            if ("000000".equalsIgnoreCase(code)) {
                EBGBusinessUtils.setPaymentState(info, PaymentState.SUBMITED,
                        ResManager.loadKDString("银行已接收", "AllocationPayImpl_5", "ebg-aqap-banks-hxb-dc", new Object[0]), "", "");
            } else if ("EL4114".equalsIgnoreCase(code)) {
                EBGBusinessUtils.setPaymentState(info, PaymentState.FAIL,
                        ResManager.loadKDString("交易失败", "AllocationPayImpl_6", "ebg-aqap-banks-hxb-dc", new Object[0]), code,
                        ResManager.loadKDString("账号或卡号无效", "AllocationPayImpl_7", "ebg-aqap-banks-hxb-dc", new Object[0]));
            } else {
                EBGBusinessUtils.setPaymentState(info, PaymentState.UNKNOWN,
                        ResManager.loadKDString("交易结果未知", "AllocationPayImpl_8", "ebg-aqap-banks-hxb-dc", new Object[0]), code, msg);
            }
        } catch (Exception e) {
            EBGBusinessUtils.setPaymentState(info, PaymentState.UNKNOWN,
                    String.format(ResManager.loadKDString("交易结果未知:%s", "AllocationPayImpl_12", "ebg-aqap-banks-hxb-dc", new Object[0]), e.getMessage()), "", "");
        }

        // The response wraps the same list, whose first entry was updated in place.
        return new EBBankPayResponse(payments);
    }
}
