/*
 * Builds and reads the single-payment status query message (code xhj0019) for an inner-bank
 * payment, and maps the bank's reply onto that payment's state. pack turns the one PaymentInfo in
 * the request into a '#'-separated line ending in "@@@@", carrying the code, a query date, the
 * package id and the payer account. parse normalizes the reply with ResponseStrUtil, splits it on
 * '#', and reads a response code, a success flag and a transaction status to set SUCCESS, FAIL or
 * UNKNOWN on that same PaymentInfo. Both methods use only the first payment, which fits the batch
 * size of one.
 */
package kd.ebg.aqap.banks.hxb.dc.services.payment.company.innerBank;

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

public class InnerBankQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay,HXB_DC_Constants{

    @Override
    public int getBatchSize() {
        // One payment per request: pack rejects more than one, and parse reads only index 0.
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
        return ResManager.loadKDString("查询单笔转账交易结果","InnerBankQueryPayImpl_0","ebg-aqap-banks-hxb-dc",new Object[0]);
    }

    @Override
    public String pack(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // Only lists longer than one are rejected here. An empty list passes this check and then
        // fails at get(0) with an index exception.
        if(paymentInfos.size() > 1){
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("根据付款账号查询单笔转账交易结果(xhj0019)接口不支持批量付款状态同步","InnerBankQueryPayImpl_1","ebg-aqap-banks-hxb-dc",new Object[0]));
        }
        PaymentInfo paymentInfo = paymentInfos.get(0);
        StringBuilder sb = new StringBuilder();
        sb.append("xhj0019");
        sb.append('#');
        // 测试模式下使用银行参数中配置的测试日期
        String testTime = EBContext.getContext().getParameter().getBankParameter("TEST_TIME");
        if(!StringUtils.isEmpty(testTime)){
            sb.append(testTime);
        }else{
            // Without a test date, the submit-success time is written as a four-digit year,
            // two-digit month and two-digit day with no separators. A null submit time would throw
            // here.
            sb.append(paymentInfo.getSubmitSuccessTime().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        }
        sb.append('#');
        sb.append(paymentInfo.getPackageId());
        sb.append('#');
        sb.append(paymentInfo.getAccNo());
        sb.append('#');
        // The finished message reads "xhj0019#<date>#<packageId>#<accNo>#@@@@".
        sb.append("@@@@");
        return sb.toString();
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        PaymentInfo paymentInfo = paymentInfos.get(0);
        responseStr = ResponseStrUtil.process(responseStr);
        String[] elements = StringUtils.split(responseStr, "#");
        // A reply is treated as empty only when the split gives null or no fields, and that case
        // raises a service exception.
        if (elements != null && elements.length >= 1) {
            String responseCode = elements[0];
            String responseMsg = "";
            String succFlag ="";
            String Transtatus = "";
            // The flag and status need at least three fields. With fewer fields both stay "", so
            // the result below can only be UNKNOWN, and the message just echoes the first field.
            if(elements.length > 2){
                succFlag = elements[1];
                Transtatus = elements[2];
                responseMsg = String.format(ResManager.loadKDString("成功标志:%1$s;交易状态:%2$s","InnerBankQueryPayImpl_9","ebg-aqap-banks-hxb-dc",new Object[0]),succFlag,Transtatus);
            }else{
                responseMsg = String.format(ResManager.loadKDString("报文标识:%s","InnerBankQueryPayImpl_10","ebg-aqap-banks-hxb-dc",new Object[0]),elements[0]);
            }
            // With code "000000", flag "1" plus status "1" gives SUCCESS, and flag "1" plus status
            // "8" or "9" gives FAIL. Flag "0" gives FAIL, and any other value gives UNKNOWN. For
            // example, "000000#1#9" is recorded as FAIL with code "9".
            if ("000000".equalsIgnoreCase(responseCode)) {
                if("1".equalsIgnoreCase(succFlag)){
                    if("1".equalsIgnoreCase(Transtatus)){
                        EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, ResManager.loadKDString("交易成功","InnerBankQueryPayImpl_6","ebg-aqap-banks-hxb-dc",new Object[0]), Transtatus,responseMsg);
                    }else{
                        if("8".equalsIgnoreCase(Transtatus) || "9".equalsIgnoreCase(Transtatus)){
                            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, ResManager.loadKDString("交易失败","InnerBankQueryPayImpl_7","ebg-aqap-banks-hxb-dc",new Object[0]), Transtatus,responseMsg);
                        }else{
                            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知","InnerBankQueryPayImpl_8","ebg-aqap-banks-hxb-dc",new Object[0]), Transtatus,responseMsg);
                        }
                    }
                }else{
                    if("0".equalsIgnoreCase(succFlag)){
                        EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, ResManager.loadKDString("交易失败","InnerBankQueryPayImpl_7","ebg-aqap-banks-hxb-dc",new Object[0]), succFlag,responseMsg);
                    }else{
                        EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知","InnerBankQueryPayImpl_8","ebg-aqap-banks-hxb-dc",new Object[0]), succFlag,responseMsg);
                    }
                }
            } else {
                // Every code other than "000000" gives UNKNOWN, not FAIL, and the code itself is
                // stored.
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知","InnerBankQueryPayImpl_8","ebg-aqap-banks-hxb-dc",new Object[0]), responseCode,responseMsg);
            }
            // The response wraps the same list whose first entry was just updated in place.
            return new EBBankPayResponse(request.getPaymentInfos());
        } else {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回报文为空","InnerBankQueryPayImpl_2","ebg-aqap-banks-hxb-dc",new Object[0]));
        }
    }
}
