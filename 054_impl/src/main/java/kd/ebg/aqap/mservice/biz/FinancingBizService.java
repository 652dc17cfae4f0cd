/*
 * Runs financing operations against the bank by picking, from the bank version's bundle, the first
 * implementation of one financing interface whose match accepts the request, and running it under
 * the front-end lock. Buy, buy-result query, redeem and redeem-result query share the generic
 * call. It builds a bank request from the thread context and the first financing info's account,
 * and returns the same info list as the response body. Product query builds its own request and
 * returns the bank's response directly. Buy and product query go through ScheduledCall, which
 * opens and removes the context itself; the other three rely on a context already open on the
 * thread.
 */
package kd.ebg.aqap.mservice.biz;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.financing.atomic.IBuyFinancing;
import kd.ebg.aqap.business.financing.atomic.IQueryBuyFinancing;
import kd.ebg.aqap.business.financing.atomic.IQueryFinancing;
import kd.ebg.aqap.business.financing.atomic.IQueryRedeemFinancing;
import kd.ebg.aqap.business.financing.atomic.IRedeemFinancing;
import kd.ebg.aqap.business.financing.bank.BankFinancingRequest;
import kd.ebg.aqap.business.financing.bank.BankQueryFinancingDetailRequest;
import kd.ebg.aqap.business.financing.bank.EBBankFinancingResponse;
import kd.ebg.aqap.business.financing.bank.EBBankQueryFinancingDetailResponse;
import kd.ebg.aqap.common.entity.EBHeader;
import kd.ebg.aqap.common.entity.EBRequest;
import kd.ebg.aqap.common.entity.biz.financing.FinancingResponse;
import kd.ebg.aqap.common.entity.biz.financing.buy.QueryBuyFinancingRequest;
import kd.ebg.aqap.common.entity.biz.financing.redeem.QueryRedeemFinancingRequest;
import kd.ebg.aqap.common.entity.biz.financing.redeem.RedeemFinancingRequest;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankHeader;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.frame.BankBundleManager;
import kd.ebg.aqap.common.model.financing.FinancingInfo;

/**
 * 理财业务：购买结果查询、赎回、赎回结果查询，交给银行版本中匹配的理财服务，状态由银行服务写回理财信息；
 * 购买（buyFinancing）和理财产品信息查询（queryFinancing）没有 Web API，由平台的调度按名称调用
 */
public class FinancingBizService {

    public FinancingResponse queryBuyFinancing(QueryBuyFinancingRequest request) {
        // The lambda defers call, so building the bank request and choosing the implementation
        // both happen while the lock is held.
        return FepLock.call(() -> call(request, request.getBody(), IQueryBuyFinancing.class, IQueryBuyFinancing::match, IQueryBuyFinancing::doBiz));
    }

    public FinancingResponse redeemFinancing(RedeemFinancingRequest request) {
        return FepLock.call(() -> call(request, request.getBody(), IRedeemFinancing.class, IRedeemFinancing::match, IRedeemFinancing::doBiz));
    }

    public FinancingResponse queryRedeemFinancing(QueryRedeemFinancingRequest request) {
        return FepLock.call(() -> call(request, request.getBody(), IQueryRedeemFinancing.class, IQueryRedeemFinancing::match, IQueryRedeemFinancing::doBiz));
    }

    /**
     * 购买理财产品，请求体为理财信息（与购买结果查询相同）
     */
    public FinancingResponse buyFinancing(QueryBuyFinancingRequest request) {
        // ScheduledCall sets the customer to the platform tenant and opens the context before
        // taking the lock, which needs the context for its key.
        return ScheduledCall.run(request.getHeader(), () -> call(request, request.getBody(), IBuyFinancing.class, IBuyFinancing::match, IBuyFinancing::doBiz));
    }

    /**
     * 理财产品信息查询：请求头的银行版本、前置机的全部产品
     */
    public EBBankQueryFinancingDetailResponse queryFinancing(EBRequest request) {
        EBHeader header = request.getHeader();
        // The request carries only the bank version and login, with no account and no financing
        // infos.
        BankQueryFinancingDetailRequest bankRequest = new BankQueryFinancingDetailRequest();
        bankRequest.setBankVersionID(header.getBankVersionID());
        bankRequest.setBankLoginID(header.getBankLoginID());
        return ScheduledCall.run(header, () -> {
            // The first implementation whose match accepts the request is run and its response
            // returned. Later implementations are not tried.
            for (IQueryFinancing impl : BankBundleManager.getInstance().getImpls(header.getBankVersionID(), IQueryFinancing.class)) {
                if (impl.match(bankRequest)) {
                    return impl.doBiz(bankRequest);
                }
            }
            throw noService(header.getBankVersionID(), IQueryFinancing.class);
        });
    }

    /**
     * infos must be non-empty, because the account is looked up from its first element; an empty
     * list throws IndexOutOfBoundsException. All infos go to the bank in one request under that
     * single account.
     */
    private static <T> FinancingResponse call(EBRequest request, List<FinancingInfo> infos, Class<T> bizInterface,
                                              BiPredicate<T, BankFinancingRequest> match, BiFunction<T, BankFinancingRequest, EBBankFinancingResponse> doBiz) {
        BankFinancingRequest bankRequest = new BankFinancingRequest();
        BankHeader header = new BankHeader();
        // Customer and business sequence ID come from the thread context, not from the request
        // header.
        header.setCustomerID(EBContext.getContext().getCustomID());
        header.setBizSeqID(EBContext.getContext().getBizSeqID());
        header.setAcnt(BankAccounts.get(infos.get(0).getAccNo()));
        bankRequest.setHeader(header);
        bankRequest.setInfos(infos);
        String bankVersionID = request.getHeader().getBankVersionID();
        for (T impl : BankBundleManager.getInstance().getImpls(bankVersionID, bizInterface)) {
            if (match.test(impl, bankRequest)) {
                // The value doBiz returns is discarded. The response body is the same infos list,
                // so results reach the caller only through what the implementation writes into
                // those objects.
                doBiz.apply(impl, bankRequest);
                FinancingResponse response = new FinancingResponse();
                response.setBody(infos);
                return response;
            }
        }
        // Reached when no implementation matches, which includes a bundle that has none for this
        // interface.
        throw noService(bankVersionID, bizInterface);
    }

    private static RuntimeException noService(String bankVersionID, Class<?> bizInterface) {
        // The message names the bank version and the interface's simple name, for example
        // IRedeemFinancing.
        return EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行版本%1$s没有%2$s服务", "FinancingBizService_0", "ebg-aqap-mservice", new Object[0]),
                bankVersionID, bizInterface.getSimpleName()));
    }
}
