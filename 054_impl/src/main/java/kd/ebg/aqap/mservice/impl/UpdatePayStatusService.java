/*
 * Routes the "updatePayStatus" business call. The web API map is passed to the inherited service
 * method. doBiz confirms the business name from EBContext, parses the raw request into a
 * PayStatusRequest and returns the aqap service's reply cast to EBResponse; any other name raises
 * an EBBaseException.
 */
package kd.ebg.aqap.mservice.impl;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.ebg.aqap.common.entity.EBRequestEnhance;
import kd.ebg.aqap.common.entity.EBResponse;
import kd.ebg.aqap.common.entity.biz.paystatus.PayStatusRequest;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.exception.EBBaseException;
import kd.ebg.aqap.common.lang.MultiLang;

public class UpdatePayStatusService extends BaseService implements IBillWebApiPlugin {
    @Override
    public ApiResult doCustomService(Map<String, Object> map) {
        return super.service(map);
    }

    @Override
    EBResponse doBiz(String request, EBRequestEnhance ebRequestEnhance) {
        String bizName = EBContext.getContext().getBizName();
        // Case-insensitive, so "UpdatePayStatus" matches; null and every other name go to the
        // exception.
        if ("updatePayStatus".equalsIgnoreCase(bizName)) {
            // The request class is PayStatusRequest, while the dispatched service and method are
            // both named "updatePayStatus".
            return (EBResponse) DispatchServiceHelper.invokeBizService("ebg","aqap","updatePayStatus","updatePayStatus", new Object[]{super.getRequest(PayStatusRequest.class, request, ebRequestEnhance)});
        } else {
            throw new EBBaseException(MultiLang.getUnKnowBizTip(bizName));
        }
    }
}
