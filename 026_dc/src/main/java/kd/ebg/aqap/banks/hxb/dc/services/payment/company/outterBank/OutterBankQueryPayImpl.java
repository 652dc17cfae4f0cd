/*
 * Queries the outcome of one outer-bank transfer sent by OutterBankPayImpl, using the
 * single-payment result query xhj0019. pack writes the query code, a date, the package id and the
 * payer account as a '#'-separated line ending in "@@@@". parse normalizes and splits the bank
 * reply, then turns its response code, success flag and transaction status into SUCCESS, FAIL or
 * UNKNOWN on the request's first PaymentInfo. The request is limited to one payment, and both
 * methods read index 0.
 */
package kd.ebg.aqap.banks.hxb.dc.services.payment.company.outterBank;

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

public class OutterBankQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay,HXB_DC_Constants{
    @Override
    public int getBatchSize() {
        // One payment per query, which matches the get(0) calls in pack and parse.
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
        return ResManager.loadKDString("查询单笔转账交易结果","OutterBankQueryPayImpl_0","ebg-aqap-banks-hxb-dc",new Object[0]);
    }

    @Override
    public String pack(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // Lists longer than one are rejected. An empty list is not caught here and fails at get(0)
        // instead.
        if(paymentInfos.size() > 1){
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("根据付款账号查询单笔转账交易结果(xhj0019)接口不支持批量付款状态同步","OutterBankQueryPayImpl_1","ebg-aqap-banks-hxb-dc",new Object[0]));
        }
        PaymentInfo paymenInfo = paymentInfos.get(0);
        StringBuilder sb = new StringBuilder();
        sb.append("xhj0019");
        sb.append('#');

        // 测试模式下使用银行参数中配置的测试日期
        String testTime = EBContext.getContext().getParameter().getBankParameter("TEST_TIME");
        if(!StringUtils.isEmpty(testTime)){
            sb.append(testTime);
        }else{
            // The submit-success time is formatted as year, month and day with no separators. The
            // query then runs against the date the payment was accepted, and a null time would
            // throw.
            sb.append(paymenInfo.getSubmitSuccessTime().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        }

        sb.append('#');
        sb.append(paymenInfo.getPackageId());
        sb.append('#');
        sb.append(paymenInfo.getAccNo());
        sb.append('#');
        // The result looks like "xhj0019#<date>#<packageId>#<accNo>#@@@@".
        sb.append("@@@@");
        return sb.toString();
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        PaymentInfo paymentInfo = paymentInfos.get(0);
        responseStr = ResponseStrUtil.process(responseStr);
        String[] elements = StringUtils.split(responseStr, "#");
        // A null or empty split result counts as an empty bank reply and raises a service
        // exception.
        if (elements != null && elements.length >= 1) {
            String responseCode = elements[0];
            String responseMsg = "";
            String succFlag ="";
            String Transtatus = "";
            // Fewer than three fields leave the flag and status as "". Such replies always end as
            // UNKNOWN, with the message echoing the first field.
            if(elements.length > 2){
                succFlag = elements[1];
                Transtatus = elements[2];
                responseMsg = String.format(ResManager.loadKDString("成功标志:%1$s;交易状态:%2$s","OutterBankQueryPayImpl_9","ebg-aqap-banks-hxb-dc",new Object[0]),succFlag,Transtatus);
            }else{
                responseMsg = String.format(ResManager.loadKDString("报文标识:%s","OutterBankQueryPayImpl_10","ebg-aqap-banks-hxb-dc",new Object[0]),elements[0]);
            }
            // Only code "000000" is examined further. There, flag "1" with status "1" is SUCCESS,
            // and flag "1" with status "8" or "9" is FAIL. Flag "0" is also FAIL, and any other
            // combination is UNKNOWN. For example, "000000#1#3" stays UNKNOWN with code "3".
            if ("000000".equalsIgnoreCase(responseCode)) {
                if("1".equalsIgnoreCase(succFlag)){
                    if("1".equalsIgnoreCase(Transtatus)){
                        EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, ResManager.loadKDString("交易成功","OutterBankQueryPayImpl_6","ebg-aqap-banks-hxb-dc",new Object[0]), Transtatus,responseMsg);
                    }else{
                        if("8".equalsIgnoreCase(Transtatus) || "9".equalsIgnoreCase(Transtatus)){
                            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, ResManager.loadKDString("交易失败","OutterBankQueryPayImpl_7","ebg-aqap-banks-hxb-dc",new Object[0]), Transtatus,responseMsg);
                        }else{
                            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知","OutterBankQueryPayImpl_8","ebg-aqap-banks-hxb-dc",new Object[0]), Transtatus,responseMsg);
                        }
                    }
                }else{
                    if("0".equalsIgnoreCase(succFlag)){
                        EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, ResManager.loadKDString("交易失败","OutterBankQueryPayImpl_7","ebg-aqap-banks-hxb-dc",new Object[0]), succFlag,responseMsg);
                    }else{
                        EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知","OutterBankQueryPayImpl_8","ebg-aqap-banks-hxb-dc",new Object[0]), succFlag,responseMsg);
                    }
                }
            } else {
                // A non-"000000" code means the query itself did not succeed, so the payment stays
                // UNKNOWN and the code is recorded.
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知","OutterBankQueryPayImpl_8","ebg-aqap-banks-hxb-dc",new Object[0]), responseCode,responseMsg);
            }
            // The PaymentInfo was changed in place, so the response wraps the request's own list.
            return new EBBankPayResponse(request.getPaymentInfos());
        } else {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回报文为空","OutterBankQueryPayImpl_2","ebg-aqap-banks-hxb-dc",new Object[0]));
        }
    }
}
