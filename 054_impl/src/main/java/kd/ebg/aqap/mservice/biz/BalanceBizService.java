/*
 * Answers today's, historical and batch balance queries using the bank version's balance
 * implementations from BankBundleManager. Each public method passes run a function of the bank
 * version ID. run wraps that function in ScheduledCall.run with the request header and puts the
 * resulting list into a response that echoes the header. The functions split the accounts into
 * batches through query and chunks, build one BankBalanceRequest per batch with bankRequest, send
 * it to the first implementation whose match accepts it, and concatenate the balances. If no
 * implementation matches, first throws a service exception naming the bank version.
 */
package kd.ebg.aqap.mservice.biz;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.atomic.IBatchBalance;
import kd.ebg.aqap.business.balance.atomic.IHisBalance;
import kd.ebg.aqap.business.balance.atomic.ITodayBatchBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankHeader;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.frame.BankBundleManager;
import kd.ebg.aqap.common.model.BankAcnt;

/**
 * 余额查询，没有 Web API，由平台的调度按名称调用（当日余额 balance、历史余额 hisBalance、批量余额 batchBalance）
 * 请求头给出银行版本和前置机，客户取平台的租户
 */
public class BalanceBizService {

    /**
     * 当日余额：银行有单账户余额服务时逐户查询，否则按当日批量余额服务的每批账户数分批查询；每次用第一个 match 的服务
     */
    public BalanceResponse balance(BalanceRequest request) {
        return run(request, bankVersionID -> {
            List<IBalance> balances = BankBundleManager.getInstance().getImpls(bankVersionID, IBalance.class);
            // Batches of one account, so three accounts make three bank calls; if no
            // single-account service matches a request, the query fails and does not fall back to
            // the batch service.
            if (!balances.isEmpty()) {
                return query(request, 1, bankRequest -> first(balances, impl -> impl.match(bankRequest)).balance(bankRequest));
            }
            return todayBatchBalance(request, bankVersionID);
        });
    }

    /**
     * 按当日批量余额服务的每批账户数分批查询
     */
    private static List<BalanceInfo> todayBatchBalance(BalanceRequest request, String bankVersionID) {
        List<ITodayBatchBalance> batches = BankBundleManager.getInstance().getImpls(bankVersionID, ITodayBatchBalance.class);
        // With no today-batch service the batch size is 1 and first throws on the first batch;
        // with no accounts no batch is built and the result is empty.
        int limit = batches.isEmpty() ? 1 : batches.get(0).limit();
        return query(request, limit, bankRequest -> first(batches, impl -> impl.match(bankRequest)).balance(bankRequest));
    }

    /**
     * 历史余额，逐户查询
     */
    public BalanceResponse hisBalance(BalanceRequest request) {
        return run(request, bankVersionID -> {
            List<IHisBalance> balances = BankBundleManager.getInstance().getImpls(bankVersionID, IHisBalance.class);
            // Also sends batches of one; an empty implementation list fails at the first account.
            return query(request, 1, bankRequest -> first(balances, impl -> impl.match(bankRequest)).hisBalance(bankRequest));
        });
    }

    /**
     * 批量余额：按服务的每批账户数分批；银行没有批量余额服务时用当日批量余额服务
     */
    public BalanceResponse batchBalance(BalanceRequest request) {
        return run(request, bankVersionID -> {
            List<IBatchBalance> batches = BankBundleManager.getInstance().getImpls(bankVersionID, IBatchBalance.class);
            if (batches.isEmpty()) {
                return todayBatchBalance(request, bankVersionID);
            }
            // The batch size comes from the first registered service, even when a different
            // service matches a given batch.
            return query(request, batches.get(0).limit(), bankRequest -> first(batches, impl -> impl.match(bankRequest)).balance(bankRequest));
        });
    }

    /**
     * 按每批账户数分批，逐批向银行查询并合并结果
     */
    private static List<BalanceInfo> query(BalanceRequest request, int limit, Function<BankBalanceRequest, EBBankBalanceResponse> bankCall) {
        List<BalanceInfo> infos = new ArrayList<>(4);
        // Batches are sent in order, one bank call each; an exception from any call aborts the
        // whole query, and balances already gathered are lost.
        for (List<String> accNos : chunks(request.getAccNos(), limit)) {
            infos.addAll(bankCall.apply(bankRequest(request, accNos)).getBalances());
        }
        return infos;
    }

    /**
     * 第一个满足条件的服务，没有时报银行版本没有该余额服务
     */
    private static <T> T first(List<T> impls, Predicate<T> match) {
        for (T impl : impls) {
            if (match.test(impl)) {
                return impl;
            }
        }
        // The bank version in the message comes from EBContext, not from the request header.
        throw noService(EBContext.getContext().getBankVersionID());
    }

    private static BalanceResponse run(BalanceRequest request, Function<String, List<BalanceInfo>> query) {
        BalanceResponse response = new BalanceResponse();
        response.setHeader(request.getHeader());
        // The query function receives the bank version ID from the request header.
        response.setBody(ScheduledCall.run(request.getHeader(), () -> query.apply(request.getHeader().getBankVersionID())));
        return response;
    }

    /**
     * 银行余额请求：请求头带第一个账户，账户列表带全部账户
     */
    private static BankBalanceRequest bankRequest(BalanceRequest request, List<String> accNos) {
        // chunks only builds non-empty batches, so get(0) below always finds an account. Accounts
        // not registered on the platform still appear, carrying only their number and the
        // context's login and version.
        List<BankAcnt> bankAcnts = new ArrayList<>(accNos.size());
        for (String accNo : accNos) {
            bankAcnts.add(BankAccounts.get(accNo));
        }
        BankHeader header = new BankHeader();
        header.setAcnt(bankAcnts.get(0));
        // The bank currency is that of the first account in the batch, and it stays unset when
        // that account is not registered.
        header.setBankCurrency(bankAcnts.get(0).getCurrency());
        header.setCustomerID(EBContext.getContext().getCustomID());
        header.setBizSeqID(EBContext.getContext().getBizSeqID());
        BankBalanceRequest bankRequest = new BankBalanceRequest();
        bankRequest.setHeader(header);
        bankRequest.setBankAcntList(bankAcnts);
        // Dates are set only when startDate is present; then both are parsed as ISO yyyy-MM-dd.
        if (request.getStartDate() != null) {
            bankRequest.setStartDate(LocalDate.parse(request.getStartDate()));
            bankRequest.setEndDate(LocalDate.parse(request.getEndDate()));
        }
        return bankRequest;
    }

    private static List<List<String>> chunks(List<String> accNos, int limit) {
        // A limit below 1 becomes 1. Example: five accounts with limit 2 give sublists [0,2),
        // [2,4) and [4,5), which hold 2, 2 and 1 accounts.
        int size = Math.max(limit, 1);
        List<List<String>> chunks = new ArrayList<>(4);
        for (int from = 0; from < accNos.size(); from += size) {
            chunks.add(accNos.subList(from, Math.min(from + size, accNos.size())));
        }
        return chunks;
    }

    private static RuntimeException noService(String bankVersionID) {
        return EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行版本%s没有该余额服务", "BalanceBizService_0", "ebg-aqap-mservice", new Object[0]), bankVersionID));
    }
}
