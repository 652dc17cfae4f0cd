/*
 * Serves the "detail" business call for the web API. doCustomService hands the incoming map to the
 * inherited service method. doBiz takes the business name from EBContext and parses the raw
 * request into a DetailRequest. It then dispatches that request to one of two aqap services,
 * chosen by the async flag in the request body, and any other business name ends in an
 * EBBaseException.
 */
package kd.ebg.aqap.mservice.impl;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.ebg.aqap.common.entity.EBRequestEnhance;
import kd.ebg.aqap.common.entity.EBResponse;
import kd.ebg.aqap.common.entity.biz.detail.DetailRequest;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.exception.EBBaseException;
import kd.ebg.aqap.common.lang.MultiLang;

public class DetailService extends BaseService implements IBillWebApiPlugin {
    /**
     * Web API entry point; the map is passed unchanged to the inherited service method, which does
     * all of the work.
     */
    @Override
    public ApiResult doCustomService(Map<String, Object> map) {
        return super.service(map);
    }

    /**
     * Override of the base class hook; the business to run comes from EBContext, not from the
     * arguments.
     */
    @Override
    EBResponse doBiz(String request, EBRequestEnhance ebRequestEnhance) {
        EBResponse response = null;
        String bizName = EBContext.getContext().getBizName();
        // The test ignores case, so "Detail" or "DETAIL" is accepted; a null name fails it and
        // goes to the throw.
        if ("detail".equalsIgnoreCase(bizName)) {
            DetailRequest detailRequest = super.getRequest(DetailRequest.class, request, ebRequestEnhance);
            // The async flag picks the target: true dispatches to "detailAsync", false to
            // "detail", and both receive the same parsed request.
            if(detailRequest.getBody().isAsync()){
                response = (EBResponse) DispatchServiceHelper.invokeBizService("ebg", "aqap", "detailAsync", "detailAsync", new Object[]{detailRequest});
            }else {
                response = (EBResponse) DispatchServiceHelper.invokeBizService("ebg", "aqap", "detail", "detail", new Object[]{detailRequest});
            }
            //会有同步返回和异步返回两种类型的EBResponse，最后统一返回
            return response;
        } else {
            // The tip is built from the rejected name, so the caller can see which business name
            // was unknown.
            throw new EBBaseException(MultiLang.getUnKnowBizTip(bizName));
        }
    }
}
