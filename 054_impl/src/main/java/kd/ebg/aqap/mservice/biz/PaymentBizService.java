/*
 * Sends payments to the bank, and queries or manually updates their status, all keyed by detail
 * sequence ID. Paying runs in three stages. First, each payment is stamped, pretreated, routed to
 * a pay implementation and grouped by implementation and package key. Next, all payments are
 * saved. Then each group is cut into batches sized by its implementation, given package and
 * sequence IDs, paid under the front-end lock and saved again. Queries load the saved payments,
 * group the pending ones by query implementation and package ID, query each group under the lock
 * and save it. Every entry answers with one status per input, in input order.
 */
package kd.ebg.aqap.mservice.biz;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.priority.PayPriority;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.entity.biz.linkpay.LinkPayRequest;
import kd.ebg.aqap.common.entity.biz.pay.OverseaPayRequest;
import kd.ebg.aqap.common.entity.biz.pay.PayRequest;
import kd.ebg.aqap.common.entity.biz.paystatus.PayStatus;
import kd.ebg.aqap.common.entity.biz.paystatus.PayStatusRequest;
import kd.ebg.aqap.common.entity.biz.paystatus.PayStatusResponse;
import kd.ebg.aqap.common.entity.biz.querylinkpay.QueryLinkPayRequest;
import kd.ebg.aqap.common.entity.biz.querypay.QueryOverseaPayRequest;
import kd.ebg.aqap.common.entity.biz.querypay.QueryPayRequest;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.atomic.IBankBatchSeqIDCreator;
import kd.ebg.aqap.common.framework.atomic.IBankDetailSeqIDCreator;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.frame.BankBundleManager;
import kd.ebg.aqap.common.framework.frame.BankVersion;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.services.PaymentInfoService;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 付款相关的业务服务
 * 付款：每笔付款由银行的前置处理选定实现类、查询实现类和打包键（付款规则可另选实现类），按实现类和打包键分包后交给银行的付款实现，
 * 付款信息全部保存，付款查询据此找到付款及其查询实现类
 */
public class PaymentBizService {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(PaymentBizService.class);

    /**
     * The three pay entries differ only in request type; each body is a list of payment infos
     * handled the same way.
     */
    public PayStatusResponse pay(PayRequest request) {
        return pay(request.getBody());
    }

    public PayStatusResponse overseaPay(OverseaPayRequest request) {
        return pay(request.getBody());
    }

    public PayStatusResponse linkpay(LinkPayRequest request) {
        return pay(request.getBody());
    }

    public PayStatusResponse queryPay(QueryPayRequest request) {
        return queryPay(request.getBody());
    }

    public PayStatusResponse queryOverseaPay(QueryOverseaPayRequest request) {
        return queryPay(request.getBody());
    }

    public PayStatusResponse queryLinkpay(QueryLinkPayRequest request) {
        return queryPay(request.getBody());
    }

    private PayStatusResponse pay(List<PaymentInfo> paymentInfos) {
        // The bank version comes from the thread context, and every payment in the call is stamped
        // with it.
        String bankVersionID = EBContext.getContext().getBankVersionID();
        BankBundleManager bankBundleManager = BankBundleManager.getInstance();
        // A bank version without a pretreatment implementation skips that step.
        IPretreat pretreat = bankBundleManager.getBankImpl(bankVersionID, IPretreat.class);
        // LinkedHashMap keeps groups in the order their first payment appears, so batches go to
        // the bank in input order.
        Map<String, List<PaymentInfo>> packages = new LinkedHashMap<>(8);
        for (PaymentInfo paymentInfo : paymentInfos) {
            paymentInfo.setBankVersionID(bankVersionID);
            if (paymentInfo.getRequestTime() == null) {
                paymentInfo.setRequestTime(LocalDateTime.now());
            }
            // Each payment starts as INITIAL; a failure in the steps below changes it to FAIL.
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.INITIAL, "", null, null);
            try {
                if (pretreat != null) {
                    pretreat.appendData(paymentInfo);
                }
                PayPriority payPriority = new PayPriority(paymentInfo);
                payPriority.match();
                // The priority result replaces the implementation names only when it supplies a
                // query implementation. Otherwise the names already on the payment stay.
                if (payPriority.getQueryPayImpl() != null) {
                    paymentInfo.setImplClassName(payPriority.getImpl());
                    paymentInfo.setQueryImplClassName(payPriority.getQueryPayImpl());
                }
                // Checked before grouping, so a payment naming an implementation absent from the
                // bundle fails alone. It also means the later lookup by a group's first payment
                // finds an implementation.
                if (bankBundleManager.getImplByClassName(bankVersionID, IPay.class, paymentInfo.getImplClassName()) == null) {
                    throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行版本%1$s没有付款实现类%2$s", "PaymentBizService_0", "ebg-aqap-mservice", new Object[0]),
                            bankVersionID, paymentInfo.getImplClassName()));
                }
                // The group key joins implementation and package key, for example PayImpl|A. A
                // null package key becomes the text null, so all such payments share one group per
                // implementation.
                packages.computeIfAbsent(paymentInfo.getImplClassName() + "|" + paymentInfo.getPackageKey(), k -> new ArrayList<>(4)).add(paymentInfo);
            } catch (RuntimeException e) {
                logger.error("付款前置处理失败：" + e.getMessage());
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, e.getMessage(), null, null);
            }
        }
        // Saved before any bank call, so every payment, including those that already failed, is
        // kept even if sending fails later.
        PaymentInfoService.getInstance().save(paymentInfos);
        for (List<PaymentInfo> group : packages.values()) {
            IPay pay = bankBundleManager.getImplByClassName(bankVersionID, IPay.class, group.get(0).getImplClassName());
            // A batch size of zero or less counts as 1. Seven payments with batch size 3 go out as
            // batches of 3, 3 and 1.
            int batchSize = Math.max(pay.getBatchSize(), 1);
            for (int from = 0; from < group.size(); from += batchSize) {
                List<PaymentInfo> packagePayments = group.subList(from, Math.min(from + batchSize, group.size()));
                // Each batch gets its own package ID; queryPay later groups pending payments by
                // this ID.
                String packageId = Sequence.gen18Sequence();
                BankVersion bankVersion = bankBundleManager.getBankVersionInfo(bankVersionID);
                // One batch sequence ID is shared by the whole batch, while each payment gets its
                // own detail sequence ID inside the loop.
                String bankBatchSeqID = seqID(bankVersion.getBatchSeqIDClasses(), IBankBatchSeqIDCreator::getBankBatchSeqID);
                for (PaymentInfo paymentInfo : packagePayments) {
                    paymentInfo.setPackageId(packageId);
                    paymentInfo.setBankBatchSeqID(bankBatchSeqID);
                    paymentInfo.setBankDetailSeqID(seqID(bankVersion.getDetailSeqIDClasses(), IBankDetailSeqIDCreator::getBankDetailSeqID));
                }
                try {
                    // The bank receives its own list holding the batch's payments. A throwing pay
                    // call is logged but not rethrown, so later batches are still sent.
                    FepLock.call(() -> pay.pay(new BankPayRequest(new ArrayList<>(packagePayments))));
                } catch (RuntimeException e) {
                    // 付款实现已按失败发生在发送前后设置了状态
                    logger.error("付款失败：" + e.getMessage());
                }
                // Saved after each batch whether or not the pay call threw.
                PaymentInfoService.getInstance().save(packagePayments);
            }
        }
        // Built from the input list, so the response keeps input order and includes payments that
        // failed before grouping.
        return response(paymentInfos);
    }

    private PayStatusResponse queryPay(List<String> detailSeqIDs) {
        PaymentInfoService paymentInfoService = PaymentInfoService.getInstance();
        List<PaymentInfo> paymentInfos = new ArrayList<>(detailSeqIDs.size());
        Map<String, List<PaymentInfo>> packages = new LinkedHashMap<>(8);
        for (String detailSeqID : detailSeqIDs) {
            PaymentInfo paymentInfo = paymentInfoService.selectByDetailSeqID(detailSeqID);
            // An unknown ID gets a blank PaymentInfo carrying only that ID. It is reported but
            // never queried or saved.
            if (paymentInfo == null) {
                paymentInfo = new PaymentInfo();
                paymentInfo.setDetailSeqID(detailSeqID);
            } else if (isPending(paymentInfo)) {
                // Payments sent in one batch with the same query implementation are queried
                // together.
                packages.computeIfAbsent(paymentInfo.getQueryImplClassName() + "|" + paymentInfo.getPackageId(), k -> new ArrayList<>(4)).add(paymentInfo);
            }
            paymentInfos.add(paymentInfo);
        }
        for (List<PaymentInfo> group : packages.values()) {
            PaymentInfo first = group.get(0);
            // The bank version comes from the saved payment, not the context, so a group is
            // queried under the version it was paid with.
            IQueryPay queryPay = BankBundleManager.getInstance().getImplByClassName(first.getBankVersionID(), IQueryPay.class, first.getQueryImplClassName());
            if (queryPay == null) {
                logger.error("付款没有可用的查询实现类：" + first.getQueryImplClassName());
                // The group is skipped and not saved; its payments are reported with their saved
                // state.
                continue;
            }
            try {
                // A throwing query is logged and not rethrown, so the remaining groups are still
                // queried.
                FepLock.call(() -> queryPay.queryPay(new BankPayRequest(group)));
            } catch (RuntimeException e) {
                logger.error("付款查询失败：" + e.getMessage());
            }
            // Saved whether or not the query threw.
            paymentInfoService.save(group);
        }
        return response(paymentInfos);
    }

    /**
     * 已提交银行、结果尚未确定的付款才向银行查询
     */
    private static boolean isPending(PaymentInfo paymentInfo) {
        // Pending means SUBMITTING, SUBMITED or UNKNOWN.
        int status = paymentInfo.getStatus();
        return status == PaymentState.SUBMITTING.getId() || status == PaymentState.SUBMITED.getId() || status == PaymentState.UNKNOWN.getId();
    }

    /**
     * 银行版本登记了（批次或明细）流水号生成器时用它，否则用系统流水号
     */
    private static <T> String seqID(List<Class<? extends T>> creators, Function<T, String> next) {
        // A null or empty creator list falls back to Sequence.gen18Sequence.
        if (creators == null || creators.isEmpty()) {
            return Sequence.gen18Sequence();
        }
        try {
            // Only the first registered creator is used, and a new instance is made for every ID.
            // It needs an accessible no-argument constructor; otherwise the reflective error is
            // wrapped in IllegalStateException.
            return next.apply(creators.get(0).newInstance());
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static PayStatusResponse response(List<PaymentInfo> paymentInfos) {
        // One status per payment in list order, built from the payment's status name and message.
        List<PayStatus> statuses = new ArrayList<>(paymentInfos.size());
        for (PaymentInfo paymentInfo : paymentInfos) {
            PayStatus status = new PayStatus();
            status.setDetailSeqID(paymentInfo.getDetailSeqID());
            status.setState(paymentInfo.getStatusName());
            status.setMessage(paymentInfo.getStatusMsg());
            statuses.add(status);
        }
        PayStatusResponse response = new PayStatusResponse();
        response.setBody(statuses);
        return response;
    }

    /**
     * 按明细流水号人工更新已保存付款的状态，银行返回的码和信息保持不变
     */
    public PayStatusResponse updatePayStatus(PayStatusRequest request) {
        PaymentInfoService paymentInfoService = PaymentInfoService.getInstance();
        List<PaymentInfo> paymentInfos = new ArrayList<>(request.getBody().size());
        // Each entry sets the state named in the request, while the saved bank code and bank
        // message are passed back unchanged.
        for (PayStatus payStatus : request.getBody()) {
            PaymentInfo paymentInfo = paymentInfoService.selectByDetailSeqID(payStatus.getDetailSeqID());
            // An unknown ID is reported with no state, and nothing is saved for it.
            if (paymentInfo == null) {
                paymentInfo = new PaymentInfo();
                paymentInfo.setDetailSeqID(payStatus.getDetailSeqID());
            } else {
                // The state text must be an exact PaymentState constant name such as SUCCESS.
                // Other text throws IllegalArgumentException, and null throws
                // NullPointerException.
                PaymentState state = PaymentState.valueOf(payStatus.getState());
                EBGBusinessUtils.setPaymentState(paymentInfo, state, payStatus.getMessage(), paymentInfo.getBankStatus(), paymentInfo.getBankMsg());
                // Entries are saved one at a time, so if a later entry's state is invalid, the
                // entries before it stay updated.
                paymentInfoService.save(paymentInfo);
            }
            paymentInfos.add(paymentInfo);
        }
        return response(paymentInfos);
    }
}
