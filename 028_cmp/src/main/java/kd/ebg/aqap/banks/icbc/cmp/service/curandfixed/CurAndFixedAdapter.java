/*
 * Routes a deposit-transfer request, by its sub-business type, to one of four submit
 * implementations and feeds that implementation one entry at a time. Every single-entry request
 * reuses the original header. The reply lists the same entry objects in input order, so any status
 * the implementation records on them comes back to the caller.
 */
package kd.ebg.aqap.banks.icbc.cmp.service.curandfixed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.currentandfixed.QueryCurAndFixedBizType;
import kd.ebg.aqap.business.currentandfixed.atomic.ICurAndFixed;
import kd.ebg.aqap.business.currentandfixed.bank.BankCurAndFixedRequest;
import kd.ebg.aqap.business.currentandfixed.bank.EBBankCurAndFixedResponse;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.model.CurAndFixedInfo;

/**
 * 活定互转的入口：按请求头的子业务类型（cur2fixed、fixed2cur、cur2notice、notice2cur）交给对应包中的
 * CurAndFixedImpl；各实现每次只发送一笔，所以这里逐笔发送，再把各笔放回一个应答
 */
public class CurAndFixedAdapter implements ICurAndFixed {

    @Override
    public EBBankCurAndFixedResponse doBiz(BankCurAndFixedRequest request) {
        // One implementation instance is created per call and reused for every entry. An
        // unsupported type throws before anything is sent.
        ICurAndFixed impl = select(request.getHeader().getSubBizType());
        List<CurAndFixedInfo> details = new ArrayList<>(16);
        for (CurAndFixedInfo info : request.getCafInfos()) {
            BankCurAndFixedRequest single = new BankCurAndFixedRequest();
            single.setHeader(request.getHeader());
            // Wrapped in an ArrayList so that the single request holds a modifiable list rather
            // than the immutable singleton.
            single.setCafInfos(new ArrayList<>(Collections.singletonList(info)));
            // The response of each call is not read. An exception here ends the loop, so later
            // entries are not sent.
            impl.doBiz(single);
            details.add(info);
        }
        EBBankCurAndFixedResponse response = new EBBankCurAndFixedResponse();
        response.setDetails(details);
        return response;
    }

    private ICurAndFixed select(String subBizType) {
        switch (QueryCurAndFixedBizType.findCodeByName(subBizType)) {
            case CUR_TO_FIXED:
                return new kd.ebg.aqap.banks.icbc.cmp.service.curandfixed.cur2fixed.CurAndFixedImpl();
            case FIXED_TO_CUR:
                return new kd.ebg.aqap.banks.icbc.cmp.service.curandfixed.fixed2cur.CurAndFixedImpl();
            case CUR_TO_NOTICE:
                return new kd.ebg.aqap.banks.icbc.cmp.service.curandfixed.cur2notice.CurAndFixedImpl();
            case NOTICE_TO_CUR:
                return new kd.ebg.aqap.banks.icbc.cmp.service.curandfixed.notice2cur.CurAndFixedImpl();
            default:
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("不支持的活定互转业务类型：%s",
                        "CurAndFixedAdapter_0", "ebg-aqap-banks-icbc-cmp", new Object[0]), subBizType));
        }
    }

    @Override
    public int getBatchSize() {
        // Reports a batch size of one, matching the way doBiz splits the request.
        return 1;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "DQCRSUB,DQZQSUB,TZCUCRSUB,TZCUZQSUB";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("活定互转", "CurAndFixedAdapter_1", "ebg-aqap-banks-icbc-cmp", new Object[0]);
    }
}
