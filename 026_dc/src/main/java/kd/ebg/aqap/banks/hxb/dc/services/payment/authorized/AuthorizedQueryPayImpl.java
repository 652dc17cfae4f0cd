/*
 * Looks up the outcome of one submitted payment and turns the bank's reply into SUCCESS, FAIL,
 * SUBMITED or UNKNOWN. pack sends the query code, a date and the same bank detail sequence id that
 * AuthorizedPayImpl put in its payment message. parse splits the '#'-separated reply into a
 * response code, a success flag, a transaction status and an optional error code and message, then
 * walks a nested decision on those fields. The date comes from the TEST_TIME bank parameter when
 * it is set, and otherwise from the payment's submit-success time.
 */
package kd.ebg.aqap.banks.hxb.dc.services.payment.authorized;

import java.time.format.DateTimeFormatter;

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

public class AuthorizedQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay, HXB_DC_Constants {

    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public String getDeveloper() {
        return "ebg_dev";
    }

    @Override
    public String getBizCode() {
        return "xhj5001";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("单笔转账交易结果查询", "AuthorizedQueryPayImpl_0", "ebg-aqap-banks-hxb-dc", new Object[0]);
    }

    @Override
    public String pack(BankPayRequest request) {
        // More than one payment is rejected outright, in addition to the batch size of one.
        if (request.getPaymentInfoAsArray().length > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("根据付款账号查询单笔转账交易结果(xhj5001)接口不支持批量付款状态同步", "AuthorizedQueryPayImpl_1", "ebg-aqap-banks-hxb-dc", new Object[0]));
        }
        PaymentInfo paymenInfo = request.getPaymentInfoAsArray()[0];
        StringBuilder sb = new StringBuilder();
        sb.append(this.getBizCode()).append('#');
        // A non-empty TEST_TIME is copied as is, with no format check; otherwise the
        // submit-success time is formatted as an eight-digit year-month-day string, so that time
        // must not be null.
        String testTime = EBContext.getContext().getParameter().getBankParameter("TEST_TIME");
        if (!StringUtils.isEmpty(testTime)) {
            sb.append(testTime);
        } else {
            sb.append(paymenInfo.getSubmitSuccessTime().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        }
        sb.append('#');
        sb.append(paymenInfo.getBankDetailSeqId()).append('#');
        sb.append("@@@@");
        return sb.toString();
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseString) {
        responseString = ResponseStrUtil.process(responseString);
        String[] array = StringUtils.split(responseString, "#");
        // An empty reply throws instead of marking the payment, so the caller sees the failure.
        if (array == null || array.length < 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回报文为空", "AuthorizedQueryPayImpl_2", "ebg-aqap-banks-hxb-dc", new Object[0]));
        }
        PaymentInfo paymentInfo = request.getPaymentInfos().get(0);

        String responseCode = array[0];
        String responseMsg = "";
        String succFlag = "";
        String Transtatus = "";
        String errcode = "";
        String errcodeMsg = "";
        // The flag and the status are read only when the reply has at least three fields; error
        // code and message are optional fields 3 and 4. With two fields or fewer, both stay "", so
        // even a 000000 reply ends in UNKNOWN.
        if (array.length > 2) {
            succFlag = array[1];
            Transtatus = array[2];
            responseMsg = String.format(ResManager.loadKDString("成功标志:%1$s;交易状态:%2$s", "AuthorizedQueryPayImpl_6", "ebg-aqap-banks-hxb-dc", new Object[0]), succFlag, Transtatus);
            errcode = array.length > 3 ? array[3] : "";
            errcodeMsg = array.length > 4 ? array[4] : "";
        } else {
            responseMsg = String.format(ResManager.loadKDString("银行响应吗为：%s", "AuthorizedQueryPayImpl_7", "ebg-aqap-banks-hxb-dc", new Object[0]), responseCode);
        }
        // Only reply code 000000 is examined further; any other code gives UNKNOWN, recorded with
        // that code.
        if ("000000".equalsIgnoreCase(responseCode)) {
            if ("1".equalsIgnoreCase(succFlag)) {
                // For "000000#1#1", status 1 gives SUCCESS. For "000000#1#9#c#m", status 9 gives
                // FAIL with the bank's error code c and message m, and an empty code and message
                // if those fields are absent.
                if ("1".equalsIgnoreCase(Transtatus)) {
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS,
                            PaymentState.SUCCESS.getCnName(), Transtatus, responseMsg);
                } else if ("9".equalsIgnoreCase(Transtatus)) {
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL,
                            PaymentState.FAIL.getCnName(), errcode, errcodeMsg);
                } else if ("0".equalsIgnoreCase(Transtatus)) {
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED,
                            PaymentState.SUBMITED.getCnName(), Transtatus, responseMsg);
                } else {
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                            PaymentState.UNKNOWN.getCnName(), Transtatus, responseMsg);
                }
            } else if ("0".equalsIgnoreCase(succFlag)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL,
                        PaymentState.FAIL.getCnName(), succFlag, responseMsg);
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                        PaymentState.UNKNOWN.getCnName(), succFlag, responseMsg);
            }
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                    PaymentState.UNKNOWN.getCnName(), responseCode, responseMsg);
        }
        // States were set on the request's payment objects, which are returned as the response.
        return new EBBankPayResponse(request.getPaymentInfos());
    }
}
