/*
 * Queries the result of one earlier transfer with code xhj0019 and maps the bank's reply onto that
 * payment's state. pack sends the query date, package id and payer account, so the package id must
 * match the one used when the payment was submitted. parse reads a return code, a success flag and
 * a transaction state from the '#'-separated reply. Only a clear success or failure gives a final
 * state; every other combination leaves the payment UNKNOWN.
 */
package kd.ebg.aqap.banks.hxb.dc.services.payment.allocation;

import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hxb.dc.utils.HXB_DC_Constants;
import kd.ebg.aqap.banks.hxb.dc.utils.ResponseStrUtil;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * @description：根据付款账号查询单笔转账交易结果--xhj0019
 */
public class AllocationQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay, HXB_DC_Constants {


    /**
     * Each query covers one payment; pack enforces this with its size check.
     */
    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "xhj0019";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("根据付款账号查询单笔转账交易结果", "AllocationQueryPayImpl_0", "ebg-aqap-banks-hxb-dc", new Object[0]);
    }

    @Override
    public String pack(BankPayRequest bankRequest) {
        List<PaymentInfo> payments = bankRequest.getPaymentInfos();
        if (payments.size() > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("根据付款账号查询单笔转账交易结果(xhj0019)接口不支持批量付款状态同步", "AllocationQueryPayImpl_1", "ebg-aqap-banks-hxb-dc", new Object[0]));
        }
        PaymentInfo paymentInfo = payments.get(0);
        StringBuilder sb = new StringBuilder();
        // The request fields are the code, date, package id and payer account, each followed by
        // '#', and then "@@@@".
        sb.append("xhj0019");
        sb.append('#');
        // A non-empty TEST_TIME bank parameter is sent as the date as it stands. Otherwise the
        // payment's submit success time is formatted as yyyyMMdd, so that time must be set for
        // this branch.
        String date = EBContext.getContext().getParameter().getBankParameter("TEST_TIME");
        if (!StringUtils.isEmpty(date)) {
            sb.append(date);
        } else {
            sb.append(paymentInfo.getSubmitSuccessTime().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        }
        sb.append('#');
        sb.append(paymentInfo.getPackageId());
        sb.append('#');
        sb.append(paymentInfo.getAccNo());
        sb.append('#');
        sb.append("@@@@");
        return sb.toString();
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankRequest, String responseContent) {
        responseContent = ResponseStrUtil.process(responseContent);
        List<PaymentInfo> payments = bankRequest.getPaymentInfos();
        PaymentInfo paymentInfo = payments.get(0);

        // The reply is processed and then split on '#'; a null or empty result throws a service
        // exception before any state is set.
        String[] ret = StringUtils.split(responseContent, "#");
        if (ret == null || ret.length < 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回报文为空", "AllocationQueryPayImpl_2", "ebg-aqap-banks-hxb-dc", new Object[0]));
        }
        String code = ret[0];
        String msg = "";
        String flag = "";
        String state = "";
        // The flag and state are read only when the reply has at least three fields. With fewer
        // fields they stay empty, so "000000#1" falls into the unknown branch.
        if (ret.length > 2) {
            flag = ret[1];
            state = ret[2];
            msg = String.format(ResManager.loadKDString("成功标志:%1$s;交易状态:%2$s", "AllocationQueryPayImpl_9", "ebg-aqap-banks-hxb-dc", new Object[0]), flag, state);
        } else {
            msg = String.format(ResManager.loadKDString("报文标识:%s", "AllocationQueryPayImpl_10", "ebg-aqap-banks-hxb-dc", new Object[0]), ret[0]);
        }
        // A return code other than "000000" means UNKNOWN, not FAIL, and the code is recorded with
        // msg.
        if ("000000".equalsIgnoreCase(code)) {
            // Flag "1" defers to the state: state "1" is SUCCESS, "8" or "9" is FAIL, and any
            // other state is UNKNOWN. For example, "000000#1#9" ends as FAIL with code 9.
            if ("1".equalsIgnoreCase(flag)) {
                if ("1".equalsIgnoreCase(state)) {
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS,
                            ResManager.loadKDString("交易成功", "AllocationQueryPayImpl_6", "ebg-aqap-banks-hxb-dc", new Object[0]), state, msg);
                } else if ("8".equalsIgnoreCase(state) || "9".equalsIgnoreCase(state)) {
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL,
                            ResManager.loadKDString("交易失败", "AllocationQueryPayImpl_7", "ebg-aqap-banks-hxb-dc", new Object[0]), state, msg);
                } else {
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                            ResManager.loadKDString("交易结果未知", "AllocationQueryPayImpl_8", "ebg-aqap-banks-hxb-dc", new Object[0]), state, msg);
                }
            } else if ("0".equalsIgnoreCase(flag)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL,
                        ResManager.loadKDString("交易失败", "AllocationQueryPayImpl_7", "ebg-aqap-banks-hxb-dc", new Object[0]), flag, msg);
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                        ResManager.loadKDString("交易结果未知", "AllocationQueryPayImpl_8", "ebg-aqap-banks-hxb-dc", new Object[0]), flag, msg);
            }
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "AllocationQueryPayImpl_8", "ebg-aqap-banks-hxb-dc", new Object[0]), code, msg);
        }

        // The same list is returned, with its first payment's state updated in place.
        return new EBBankPayResponse(payments);
    }
}
