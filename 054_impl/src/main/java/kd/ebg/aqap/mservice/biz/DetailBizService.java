/*
 * Fetches one account's transactions for a date range from the bank version's detail services.
 * detail returns them directly; detailAsync saves each one to the detail table from a background
 * thread. Both paths go through query, which builds a BankDetailRequest from the request body and
 * EBContext, chooses between the first matching today-detail implementation and the first matching
 * history-detail implementation, and calls the chosen one through FepLock.call.
 */
package kd.ebg.aqap.mservice.biz;

import java.time.LocalDate;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.entity.EBHeader;
import kd.ebg.aqap.common.entity.biz.detail.DetailRequest;
import kd.ebg.aqap.common.entity.biz.detail.DetailRequestBody;
import kd.ebg.aqap.common.entity.biz.detail.DetailResponse;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankHeader;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.frame.BankBundleManager;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.BankAcnt;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.constant.EntityKey;
import kd.ebg.aqap.mservice.impl.BaseService;

/**
 * 交易明细：只查当天时用银行的当日明细服务，否则用历史明细服务，银行只有其一时用它
 */
public class DetailBizService {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(DetailBizService.class);

    public DetailResponse detail(DetailRequest request) {
        DetailResponse response = new DetailResponse();
        response.setBody(query(request.getBody()));
        return response;
    }

    /**
     * 在后台查询，结果按请求流水号存入明细快取表，立即返回空结果；财务系统按它发出的请求流水号读取
     */
    public DetailResponse detailAsync(DetailRequest request) {
        EBHeader header = request.getHeader();
        String requestSeqID = header.getRequestSeqID();
        // query reads EBContext, so the worker first opens a context from the captured header and
        // removes it in finally, whether the query succeeds or fails.
        Thread worker = new Thread(() -> {
            BaseService.openContext(header);
            try {
                // Each entry is saved on its own, keyed by the request sequence ID, with the whole
                // DetailInfo stored as JSON in content.
                for (DetailInfo detailInfo : query(request.getBody())) {
                    DynamicObject row = BusinessDataServiceHelper.newDynamicObject(EntityKey.ENTITY_KEY_ACNT_DETAIL);
                    row.set("biz_seq_id", requestSeqID);
                    row.set("custom_id", header.getCustomID());
                    row.set("acc_no", detailInfo.getAccNo());
                    row.set("content", com.alibaba.fastjson.JSON.toJSONString(detailInfo));
                    SaveServiceHelper.save(new DynamicObject[]{row});
                }
            } catch (RuntimeException e) {
                logger.error("异步查询明细失败：" + e.getMessage());
            } finally {
                EBContext.removeContext();
            }
        }, "detailAsync-" + requestSeqID);
        worker.start();
        // Returned as soon as the worker starts, with no header or body set.
        return new DetailResponse();
    }

    private List<DetailInfo> query(DetailRequestBody body) {
        String bankVersionID = EBContext.getContext().getBankVersionID();
        // Dates must be ISO yyyy-MM-dd; a parse failure ends the query before any bank call.
        LocalDate startDate = LocalDate.parse(body.getStartDate());
        LocalDate endDate = LocalDate.parse(body.getEndDate());
        BankDetailRequest bankRequest = new BankDetailRequest();
        BankHeader bankHeader = new BankHeader();
        BankAcnt bankAcnt = BankAccounts.get(body.getAccNo());
        bankHeader.setAcnt(bankAcnt);
        // A currency given in the request takes precedence over the account's registered currency.
        bankHeader.setBankCurrency(body.getCurrency() != null ? body.getCurrency() : bankAcnt.getCurrency());
        bankHeader.setCustomerID(EBContext.getContext().getCustomID());
        bankHeader.setBizSeqID(EBContext.getContext().getBizSeqID());
        bankRequest.setHeader(bankHeader);
        bankRequest.setStartDate(startDate);
        bankRequest.setEndDate(endDate);

        BankBundleManager bankBundleManager = BankBundleManager.getInstance();
        IDetail todayDetail = bankBundleManager.getImpls(bankVersionID, IDetail.class).stream()
                .filter(impl -> impl.match(bankRequest)).findFirst().orElse(null);
        IHisDetail hisDetail = bankBundleManager.getImpls(bankVersionID, IHisDetail.class).stream()
                .filter(impl -> impl.match(bankRequest)).findFirst().orElse(null);
        // Today means the server's local date.
        boolean todayOnly = startDate.equals(LocalDate.now()) && endDate.equals(LocalDate.now());
        EBBankDetailResponse bankResponse;
        // Example: with both services, today to today uses the today service, and yesterday to
        // today uses the history service. With only the today service, any range uses it; with
        // only the history service, any range uses that.
        if (todayDetail != null && (todayOnly || hisDetail == null)) {
            bankResponse = FepLock.call(() -> todayDetail.detail(bankRequest));
        } else if (hisDetail != null) {
            bankResponse = FepLock.call(() -> hisDetail.hisDetail(bankRequest));
        } else {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行版本%s没有交易明细服务", "DetailBizService_0", "ebg-aqap-mservice", new Object[0]), bankVersionID));
        }
        return bankResponse.getDetails();
    }
}
