/*
 * Routes two payment-status queries from the web API. doCustomService hands the map to the
 * inherited service method. doBiz reads the business name from EBContext and parses the raw
 * request as a QueryPayRequest for "queryPay" or as a QueryOverseaPayRequest for
 * "queryOverseaPay". It then dispatches it to the aqap service of that name; any other name raises
 * an EBBaseException.
 */
package kd.ebg.aqap.mservice.impl;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.ebg.aqap.common.entity.EBRequestEnhance;
import kd.ebg.aqap.common.entity.EBResponse;
import kd.ebg.aqap.common.entity.biz.querypay.QueryOverseaPayRequest;
import kd.ebg.aqap.common.entity.biz.querypay.QueryPayRequest;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.exception.EBBaseException;
import kd.ebg.aqap.common.lang.MultiLang;

public class QueryPayService extends BaseService implements IBillWebApiPlugin {
    @Override
    public ApiResult doCustomService(Map<String, Object> map) {
        return super.service(map);
    }

    @Override
    EBResponse doBiz(String request, EBRequestEnhance ebRequestEnhance) {
        // Assigned in both matching branches and skipped only when the else branch throws, so no
        // initial value is needed.
        EBResponse response;
        String bizName = EBContext.getContext().getBizName();
        // Case-insensitive: "QUERYPAY" is taken here and "queryoverseapay" in the next branch.
        if ("queryPay".equalsIgnoreCase(bizName)) {
            response = (EBResponse) DispatchServiceHelper.invokeBizService("ebg", "aqap", "queryPay", "queryPay", new Object[]{super.getRequest(QueryPayRequest.class, request, ebRequestEnhance)});
        } else if ("queryOverseaPay".equalsIgnoreCase(bizName)) {
            // Overseas queries use their own request class and their own service and method name.
            response = (EBResponse) DispatchServiceHelper.invokeBizService("ebg", "aqap", "queryOverseaPay", "queryOverseaPay", new Object[]{super.getRequest(QueryOverseaPayRequest.class, request, ebRequestEnhance)});
        } else {
            // Covers every other name, null included, and names it in the message.
            throw new EBBaseException(MultiLang.getUnKnowBizTip(bizName));
        }
        return response;
    }
}
