/*
 * Routes two payment business calls from the web API. doCustomService passes the map to the
 * inherited service method. doBiz reads the business name from EBContext and, for "pay" or
 * "overseaPay", parses the raw request into the matching request type. It then dispatches that
 * request to the aqap service of the same name, and any other name raises an EBBaseException.
 */
package kd.ebg.aqap.mservice.impl;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.ebg.aqap.common.entity.EBRequestEnhance;
import kd.ebg.aqap.common.entity.EBResponse;
import kd.ebg.aqap.common.entity.biz.pay.OverseaPayRequest;
import kd.ebg.aqap.common.entity.biz.pay.PayRequest;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.exception.EBBaseException;
import kd.ebg.aqap.common.lang.MultiLang;

public class PayService extends BaseService implements IBillWebApiPlugin {
    @Override
    public ApiResult doCustomService(Map<String, Object> map) {
        return super.service(map);
    }

    @Override
    EBResponse doBiz(String request, EBRequestEnhance ebRequestEnhance) {
        // Each branch below either assigns this or throws, so it needs no initial value.
        EBResponse response;
        String bizName = EBContext.getContext().getBizName();
        // Checked first and case-insensitively: "PAY" lands here and "overseapay" in the next
        // branch.
        if ("pay".equalsIgnoreCase(bizName)) {
            response = (EBResponse) DispatchServiceHelper.invokeBizService("ebg", "aqap", "pay", "pay", new Object[]{super.getRequest(PayRequest.class, request, ebRequestEnhance)});
        } else if ("overseaPay".equalsIgnoreCase(bizName)) {
            // Overseas payments are parsed as OverseaPayRequest instead of PayRequest, and
            // dispatched under "overseaPay".
            response = (EBResponse) DispatchServiceHelper.invokeBizService("ebg", "aqap", "overseaPay", "overseaPay", new Object[]{super.getRequest(OverseaPayRequest.class, request, ebRequestEnhance)});
        } else {
            // Reached for any name other than the two above, null included.
            throw new EBBaseException(MultiLang.getUnKnowBizTip(bizName));
        }
        return response;
    }
}
