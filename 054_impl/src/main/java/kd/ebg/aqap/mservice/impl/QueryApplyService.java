/*
 * Serves the "queryApply" business call for the web API. The incoming map is handed to the
 * inherited service method. doBiz checks the business name in EBContext, parses the raw request as
 * a QueryApplyRequest and returns the aqap "queryApply" service's reply as an EBResponse.
 */
package kd.ebg.aqap.mservice.impl;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.ebg.aqap.common.entity.EBRequestEnhance;
import kd.ebg.aqap.common.entity.EBResponse;
import kd.ebg.aqap.common.entity.biz.apply.QueryApplyRequest;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.exception.EBBaseException;
import kd.ebg.aqap.common.lang.MultiLang;

public class QueryApplyService extends BaseService implements IBillWebApiPlugin {
    @Override
    public ApiResult doCustomService(Map<String, Object> map) {
        return super.service(map);
    }

    @Override
    EBResponse doBiz(String request, EBRequestEnhance ebRequestEnhance) {
        EBResponse response = null;
        String bizName= EBContext.getContext().getBizName();
        // The comparison ignores case, so "QueryApply" is accepted; a null or different name goes
        // to the throw.
        if("queryApply".equalsIgnoreCase(bizName)){
            // The business name is used for both the service and the method argument; the reply is
            // cast, so a result of another type fails here.
            response = (EBResponse) DispatchServiceHelper.invokeBizService("ebg","aqap","queryApply","queryApply", new Object[]{super.getRequest(QueryApplyRequest.class, request, ebRequestEnhance)});
            return response;
        }else{
            // The message comes from MultiLang and includes the rejected business name.
            throw new EBBaseException(MultiLang.getUnKnowBizTip(bizName));
        }
    }
}
