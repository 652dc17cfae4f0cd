/*
 * Handles the "syncAccount" business call. The incoming web API map goes to the inherited service
 * method. doBiz checks the business name in EBContext, parses the raw request as a
 * SyncAccountRequest and returns the aqap "syncAccount" service's result as an EBResponse.
 */
package kd.ebg.aqap.mservice.impl;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.ebg.aqap.common.entity.EBRequestEnhance;
import kd.ebg.aqap.common.entity.EBResponse;
import kd.ebg.aqap.common.entity.biz.syncaccount.SyncAccountRequest;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.exception.EBBaseException;
import kd.ebg.aqap.common.lang.MultiLang;

public class SyncAccountService extends BaseService implements IBillWebApiPlugin {

	@Override
	public ApiResult doCustomService(Map<String, Object> map) {
		return super.service(map);
	}

	@Override
	EBResponse doBiz(String request, EBRequestEnhance ebRequestEnhance) {
		// Overwritten by the matching branch, or never reached because the else branch throws.
		EBResponse response = null;
		String bizName = EBContext.getContext().getBizName();
		// equalsIgnoreCase accepts "SyncAccount" or "syncaccount"; a null name falls to the throw.
		if ("syncAccount".equalsIgnoreCase(bizName)) {
			// The business name is passed as both the service and the method name.
			response = (EBResponse) DispatchServiceHelper.invokeBizService("ebg","aqap","syncAccount","syncAccount", new Object[]{super.getRequest(SyncAccountRequest.class, request, ebRequestEnhance)});
		} else {
			throw new EBBaseException(MultiLang.getUnKnowBizTip(bizName));
		}

		return response;
	}
}
