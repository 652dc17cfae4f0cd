/*
 * Entry point for transfers between current and fixed deposits. It splits a request into one-item
 * requests, routes each to TestCancel or TestRoute, and returns the original items in request
 * order. The type is resolved once from the request, and NOTICE_DETAIL is refused before anything
 * is sent.
 */
package kd.ebg.aqap.banks.xib.dc.service.curandfixed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.currentandfixed.QueryCurAndFixedBizType;
import kd.ebg.aqap.business.currentandfixed.atomic.ICurAndFixed;
import kd.ebg.aqap.business.currentandfixed.bank.BankCurAndFixedRequest;
import kd.ebg.aqap.business.currentandfixed.bank.EBBankCurAndFixedResponse;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.model.CurAndFixedInfo;

/**
 * 活定互转的入口：检查子业务类型（cur2fixed、fixed2cur、cur2notice、notice2cur），逐笔交给 TestRoute 发送，
 * 通知存款转活期中有通知编号而没有金额的一笔交给 TestCancel 撤销该支取通知，再把各笔放回一个应答
 */
public class CurAndFixedAdapter implements ICurAndFixed {

    @Override
    public EBBankCurAndFixedResponse doBiz(BankCurAndFixedRequest request) {
        String subBizType = TestRoute.subBizType(request);
        QueryCurAndFixedBizType type = QueryCurAndFixedBizType.findCodeByName(subBizType);
        if (type == QueryCurAndFixedBizType.NOTICE_DETAIL) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("不支持的活定互转业务类型：%s",
                    "CurAndFixedAdapter_0", TestRoute.PROJECT, new Object[0]), subBizType));
        }
        List<CurAndFixedInfo> details = new ArrayList<>(16);
        for (CurAndFixedInfo info : request.getCafInfos()) {
            BankCurAndFixedRequest single = new BankCurAndFixedRequest();
            single.setHeader(request.getHeader());
            // Each single request shares the original header, so TestRoute.subBizType resolves the
            // same type for every item; the singleton list is copied into a modifiable ArrayList.
            single.setCafInfos(new ArrayList<>(Collections.singletonList(info)));
            // A notice-to-current item with a notification id and no amount is a cancel; one with
            // an amount, or without an id, goes to TestRoute. The return value of doBiz is not
            // used, and a throw from either stops the loop after earlier items were already sent.
            boolean cancel = type == QueryCurAndFixedBizType.NOTICE_TO_CUR && !StringUtils.isEmpty(info.getNotifyId())
                    && StringUtils.isEmpty(info.getAmount());
            (cancel ? new TestCancel() : new TestRoute()).doBiz(single);
            details.add(info);
        }
        EBBankCurAndFixedResponse response = new EBBankCurAndFixedResponse();
        response.setDetails(details);
        return response;
    }

    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "IESI109011";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("活定互转", "CurAndFixedAdapter_1", TestRoute.PROJECT, new Object[0]);
    }
}
