/*
 * Both operations run inside ScheduledCall.run with the request header and pick one implementation
 * of the requested interface through impl. They send the entries in BankCurAndFixedRequests whose
 * header carries the context's customer ID, business sequence ID and sub-business name. The
 * response always returns the request's own list of entries, not a value from the bank call.
 */
package kd.ebg.aqap.mservice.biz;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.currentandfixed.atomic.ICurAndFixed;
import kd.ebg.aqap.business.currentandfixed.atomic.IQueryCurAndFixed;
import kd.ebg.aqap.business.currentandfixed.bank.BankCurAndFixedRequest;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.impl.AbstractImpl;
import kd.ebg.aqap.common.framework.bank.info.BankHeader;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.frame.BankBundleManager;
import kd.ebg.aqap.common.model.CurAndFixedInfo;

/**
 * 定活互转（currentAndFixed）及其结果查询（queryCurrentAndFixed），没有 Web API，由平台按名称调用
 * 交给银行版本登记的定活互转服务，状态由银行服务写回定活互转信息
 * 请求头的子业务名（cur2fixed、fixed2cur、cur2notice、notice2cur、noticeDetail）作为银行请求头的子业务类型，
 * 由银行登记的分派入口（自身不与前置机交互的服务，如 CurAndFixedAdapter）按它交给各类的实现
 */
public class DepositBizService {

    public DepositResponse currentAndFixed(DepositRequest request) {
        ScheduledCall.run(request.getHeader(), () -> {
            ICurAndFixed impl = impl(ICurAndFixed.class);
            // A batch size below 1 becomes 1. Example: five entries with batch size 2 go out as
            // three requests of 2, 2 and 1 entries; an empty body sends none.
            int batchSize = Math.max(impl.getBatchSize(), 1);
            List<CurAndFixedInfo> infos = request.getBody();
            for (int from = 0; from < infos.size(); from += batchSize) {
                impl.doBiz(bankRequest(infos.subList(from, Math.min(from + batchSize, infos.size()))));
            }
            // currentAndFixed discards this value, because the response is built from the request.
            return infos;
        });
        return response(request);
    }

    public DepositResponse queryCurrentAndFixed(DepositRequest request) {
        // Sends all entries in one request, without batching.
        ScheduledCall.run(request.getHeader(), () -> impl(IQueryCurAndFixed.class).doBiz(bankRequest(request.getBody())));
        return response(request);
    }

    private static DepositResponse response(DepositRequest request) {
        DepositResponse response = new DepositResponse();
        response.setHeader(request.getHeader());
        // This is the same list instance as the request's, so changes made to its entries during
        // the bank calls show up in the response.
        response.setBody(request.getBody());
        return response;
    }

    /**
     * 银行版本登记的服务中不与前置机交互的那个（按子业务类型分派的入口），没有时取第一个
     */
    private static <T> T impl(Class<T> bizInterface) {
        String bankVersionID = EBContext.getContext().getBankVersionID();
        List<T> impls = BankBundleManager.getInstance().getImpls(bankVersionID, bizInterface);
        if (impls.isEmpty()) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行版本%1$s没有%2$s服务", "DepositBizService_0", "ebg-aqap-mservice", new Object[0]),
                    bankVersionID, bizInterface.getSimpleName()));
        }
        // The first implementation that is not an AbstractImpl wins, wherever it sits in the list;
        // if every one is an AbstractImpl, the first registered is used.
        for (T impl : impls) {
            if (!(impl instanceof AbstractImpl)) {
                return impl;
            }
        }
        return impls.get(0);
    }

    private static BankCurAndFixedRequest bankRequest(List<CurAndFixedInfo> infos) {
        BankHeader header = new BankHeader();
        header.setCustomerID(EBContext.getContext().getCustomID());
        header.setBizSeqID(EBContext.getContext().getBizSeqID());
        header.setSubBizType(EBContext.getContext().getSubBizName());
        BankCurAndFixedRequest bankRequest = new BankCurAndFixedRequest();
        bankRequest.setHeader(header);
        bankRequest.setCafInfos(infos);
        return bankRequest;
    }
}
