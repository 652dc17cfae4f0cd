/*
 * Routes the "queryLinkpay" business call. The web API map is passed to the inherited service
 * method. doBiz checks the business name from EBContext, parses the raw request into a
 * QueryLinkPayRequest and returns the aqap service's reply as an EBResponse.
 */
package kd.ebg.aqap.mservice.impl;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.ebg.aqap.common.entity.EBRequestEnhance;
import kd.ebg.aqap.common.entity.EBResponse;
import kd.ebg.aqap.common.entity.biz.querylinkpay.QueryLinkPayRequest;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.exception.EBBaseException;
import kd.ebg.aqap.common.lang.MultiLang;

public class QueryLinkPayService extends BaseService implements IBillWebApiPlugin {
    @Override
    public ApiResult doCustomService(Map<String, Object> map) {
        return super.service(map);
    }

    @Override
    EBResponse doBiz(String request, EBRequestEnhance ebRequestEnhance) {
        String bizName = EBContext.getContext().getBizName();
        // The constant spells "Linkpay" with a lower-case p, but the test ignores case, so
        // "queryLinkPay" matches too; null and any other name throw.
        if ("queryLinkpay".equalsIgnoreCase(bizName)) {
            // The dispatch uses the constant's own spelling, "queryLinkpay", not the caller's
            // casing.
            return (EBResponse) DispatchServiceHelper.invokeBizService("ebg", "aqap", "queryLinkpay", "queryLinkpay", new Object[]{super.getRequest(QueryLinkPayRequest.class, request, ebRequestEnhance)});
        } else {
            throw new EBBaseException(MultiLang.getUnKnowBizTip(bizName));
        }
    }
}
