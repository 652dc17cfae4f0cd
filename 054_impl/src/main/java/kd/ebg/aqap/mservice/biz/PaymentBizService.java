package kd.ebg.aqap.mservice.biz;

import java.util.ArrayList;
import java.util.List;

import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.paystatus.PayStatus;
import kd.ebg.aqap.common.entity.biz.paystatus.PayStatusRequest;
import kd.ebg.aqap.common.entity.biz.paystatus.PayStatusResponse;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.services.PaymentInfoService;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 付款相关的业务服务
 */
public class PaymentBizService {

    /**
     * 按明细流水号人工更新已保存付款的状态，银行返回的码和信息保持不变
     */
    public PayStatusResponse updatePayStatus(PayStatusRequest request) {
        PaymentInfoService paymentInfoService = PaymentInfoService.getInstance();
        List<PayStatus> results = new ArrayList<>(request.getBody().size());
        for (PayStatus payStatus : request.getBody()) {
            PayStatus result = new PayStatus();
            result.setDetailSeqID(payStatus.getDetailSeqID());
            PaymentInfo paymentInfo = paymentInfoService.selectByDetailSeqID(payStatus.getDetailSeqID());
            if (paymentInfo != null) {
                PaymentState state = PaymentState.valueOf(payStatus.getState());
                EBGBusinessUtils.setPaymentState(paymentInfo, state, payStatus.getMessage(), paymentInfo.getBankStatus(), paymentInfo.getBankMsg());
                paymentInfoService.save(paymentInfo);
                result.setState(paymentInfo.getStatusName());
                result.setMessage(paymentInfo.getStatusMsg());
            }
            results.add(result);
        }
        PayStatusResponse response = new PayStatusResponse();
        response.setBody(results);
        return response;
    }
}
