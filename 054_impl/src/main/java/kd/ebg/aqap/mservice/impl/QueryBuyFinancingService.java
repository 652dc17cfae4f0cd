/*
 * Serves the "queryBuyFinancing" business call. The web API map goes to the inherited service
 * method. doBiz confirms the business name held by EBContext, parses the raw request into a
 * QueryBuyFinancingRequest and returns the aqap service's reply cast to EBResponse; any other name
 * raises an EBBaseException.
 */
package kd.ebg.aqap.mservice.impl;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.ebg.aqap.common.entity.EBRequestEnhance;
import kd.ebg.aqap.common.entity.EBResponse;
import kd.ebg.aqap.common.entity.biz.financing.buy.QueryBuyFinancingRequest;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.exception.EBBaseException;
import kd.ebg.aqap.common.lang.MultiLang;

public class QueryBuyFinancingService extends BaseService implements IBillWebApiPlugin{
	@Override
	public ApiResult doCustomService(Map<String, Object> map) {
		return super.service(map);
	}

	@Override
	EBResponse doBiz(String request, EBRequestEnhance ebRequestEnhance) {
		// The null start value is never returned: the branch below either assigns this or throws.
		EBResponse response = null;
		String bizName= EBContext.getContext().getBizName();
		// Case is ignored, so "QUERYBUYFINANCING" matches; null does not.
		if("queryBuyFinancing".equalsIgnoreCase(bizName)) {
			// The same business name serves as both the service and the method argument of the
			// dispatch.
			response = (EBResponse) DispatchServiceHelper.invokeBizService("ebg","aqap","queryBuyFinancing","queryBuyFinancing", new Object[]{super.getRequest(QueryBuyFinancingRequest.class, request, ebRequestEnhance)});
		}else {
			throw new EBBaseException(MultiLang.getUnKnowBizTip(bizName));
		}
		
		return response;
	}
}
