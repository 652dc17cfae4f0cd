/*
 * Splits a request into single-item requests and runs each one through an implementation picked
 * per item, since the notice-to-current choice depends on each item's notice ID. The response is
 * made of the items themselves, not copies, so whatever an implementation records on an item is
 * what the caller receives. An exception from any item stops the loop, and no response is returned
 * for the items already sent.
 */
package kd.ebg.aqap.banks.ccb.ccip.services.curandfixed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ccb.ccip.services.curandfixed.notice2cur.WithDrawNotiiImpl;
import kd.ebg.aqap.business.currentandfixed.QueryCurAndFixedBizType;
import kd.ebg.aqap.business.currentandfixed.atomic.ICurAndFixed;
import kd.ebg.aqap.business.currentandfixed.bank.BankCurAndFixedRequest;
import kd.ebg.aqap.business.currentandfixed.bank.EBBankCurAndFixedResponse;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.model.CurAndFixedInfo;

/**
 * 活定互转的入口：按请求头的子业务类型（cur2fixed、fixed2cur、cur2notice、notice2cur）交给对应包中的
 * CurAndFixedImpl；通知存款转活期先录入支取通知（得到通知编号），已有通知编号的一笔按通知支取（WithDrawNotiiImpl）。
 * 各实现每次只发送列表中的第一笔，所以这里逐笔发送，再把各笔放回一个应答。
 */
public class CurAndFixedAdapter implements ICurAndFixed {

    @Override
    public EBBankCurAndFixedResponse doBiz(BankCurAndFixedRequest request) {
        List<CurAndFixedInfo> details = new ArrayList<>(16);
        for (CurAndFixedInfo info : request.getCafInfos()) {
            BankCurAndFixedRequest single = new BankCurAndFixedRequest();
            // Every single-item request shares the original header, so the sub-business type and
            // other header fields carry over.
            single.setHeader(request.getHeader());
            // Wrapped in an ArrayList because Collections.singletonList is immutable; this gives
            // the implementation a modifiable list.
            single.setCafInfos(new ArrayList<>(Collections.singletonList(info)));
            // A fresh implementation instance for each item; the response it returns is ignored.
            select(request.getHeader().getSubBizType(), info).doBiz(single);
            details.add(info);
        }
        EBBankCurAndFixedResponse response = new EBBankCurAndFixedResponse();
        response.setDetails(details);
        return response;
    }

    /**
     * 子业务类型（及通知编号）到实现类；不支持的类型（如通知存款明细）抛出业务异常
     */
    private ICurAndFixed select(String subBizType, CurAndFixedInfo info) {
        QueryCurAndFixedBizType type = QueryCurAndFixedBizType.findCodeByName(subBizType);
        switch (type) {
            case CUR_TO_FIXED:
                return new kd.ebg.aqap.banks.ccb.ccip.services.curandfixed.cur2fixed.CurAndFixedImpl();
            case FIXED_TO_CUR:
                return new kd.ebg.aqap.banks.ccb.ccip.services.curandfixed.fixed2cur.CurAndFixedImpl();
            case CUR_TO_NOTICE:
                return new kd.ebg.aqap.banks.ccb.ccip.services.curandfixed.cur2notice.CurAndFixedImpl();
            case NOTICE_TO_CUR:
                return StringUtils.isEmpty(info.getNotifyId()) ? new kd.ebg.aqap.banks.ccb.ccip.services.curandfixed.notice2cur.CurAndFixedImpl()
                        : new WithDrawNotiiImpl();
            default:
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("不支持的活定互转业务类型：%s",
                        "CurAndFixedAdapter_0", "ebg-aqap-banks-ccb-ccip", new Object[0]), subBizType));
        }
    }

    @Override
    public int getBatchSize() {
        // One item per batch, in line with the per-item loop in doBiz.
        return 1;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        // Two bank codes in one comma-separated string.
        return "P1CMSDP13,P1CMSDP17";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("活定互转", "CurAndFixedAdapter_1", "ebg-aqap-banks-ccb-ccip", new Object[0]);
    }
}
