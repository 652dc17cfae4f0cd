/*
 * Routes the "linkpay" business call. doCustomService passes the web API map to the inherited
 * service method. doBiz reads the business name from EBContext, parses the request into a
 * LinkPayRequest and returns whatever the aqap "linkpay" service gives back, cast to EBResponse.
 */
package kd.ebg.aqap.mservice.impl;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.ebg.aqap.common.entity.EBRequestEnhance;
import kd.ebg.aqap.common.entity.EBResponse;
import kd.ebg.aqap.common.entity.biz.linkpay.LinkPayRequest;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.exception.EBBaseException;
import kd.ebg.aqap.common.lang.MultiLang;

public class LinkPayService extends BaseService implements IBillWebApiPlugin {
    @Override
    public ApiResult doCustomService(Map<String, Object> map) {
        return super.service(map);
    }

    @Override
    EBResponse doBiz(String request, EBRequestEnhance ebRequestEnhance) {
        String bizName = EBContext.getContext().getBizName();
        // Case is ignored, so "LinkPay" also matches; any other name, null included, raises an
        // EBBaseException naming it.
        if ("linkpay".equalsIgnoreCase(bizName)) {
            // The request is parsed as the argument array is built, so if getRequest throws, no
            // dispatch takes place.
            return (EBResponse) DispatchServiceHelper.invokeBizService("ebg", "aqap", "linkpay", "linkpay", new Object[]{super.getRequest(LinkPayRequest.class, request, ebRequestEnhance)});
        } else {
            throw new EBBaseException(MultiLang.getUnKnowBizTip(bizName));
        }
    }
}
