/*
 * Handles the "listBank" business call for the web API. The incoming map goes to the inherited
 * service method. doBiz accepts only that business name from EBContext, parses the raw request
 * into a ListBankRequest and returns the dispatched aqap service's result as an EBResponse.
 */
package kd.ebg.aqap.mservice.impl;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.ebg.aqap.common.entity.EBRequestEnhance;
import kd.ebg.aqap.common.entity.EBResponse;
import kd.ebg.aqap.common.entity.biz.listbank.ListBankRequest;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.exception.EBBaseException;
import kd.ebg.aqap.common.lang.MultiLang;

public class ListBankService extends BaseService implements IBillWebApiPlugin {
    @Override
    public ApiResult doCustomService(Map<String, Object> map){
       return  super.service(map);
    }

    @Override
    EBResponse doBiz(String request, EBRequestEnhance ebRequestEnhance) {
        EBResponse response = null;
        String bizName= EBContext.getContext().getBizName();
        // equalsIgnoreCase lets "listbank" or "LISTBANK" through; a null name fails the test and
        // falls to the throw.
        if("listBank".equalsIgnoreCase(bizName)){
            // The business name is passed twice, as both the third and the fourth argument. A null
            // result is returned as is, while a result of any other type fails the cast.
            response = (EBResponse) DispatchServiceHelper.invokeBizService("ebg","aqap","listBank","listBank", new Object[]{super.getRequest(ListBankRequest.class, request, ebRequestEnhance)});
            return response;
        }else{
            throw new EBBaseException(MultiLang.getUnKnowBizTip(bizName));
        }
    }
}
