/*
 * Picks one query implementation from the request header's sub-business type and passes the whole
 * request to it unchanged, returning its response directly. Unlike the submit adapter, it does not
 * split entries.
 */
package kd.ebg.aqap.banks.icbc.cmp.service.curandfixed.query;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbc.cmp.service.curandfixed.query.queryatc.QueryNotiiToCurImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.curandfixed.query.querycta.QueryCurToNotiiImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.curandfixed.query.querycta.QueryNotiiDetailImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.curandfixed.query.queryctf.QueryCurToFixedImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.curandfixed.query.queryftc.QueryFixedToCurImpl;
import kd.ebg.aqap.business.currentandfixed.QueryCurAndFixedBizType;
import kd.ebg.aqap.business.currentandfixed.atomic.IQueryCurAndFixed;
import kd.ebg.aqap.business.currentandfixed.bank.BankCurAndFixedRequest;
import kd.ebg.aqap.business.currentandfixed.bank.EBBankCurAndFixedResponse;

/**
 * 转存查询的入口：按请求头的子业务类型交给对应的查询实现（活期转定期、定期转活期、活期转通知、通知转活期、通知存款明细）
 */
public class QueryCurAndFixedImpl implements IQueryCurAndFixed {

    @Override
    public EBBankCurAndFixedResponse doBiz(BankCurAndFixedRequest request) {
        return select(request.getHeader().getSubBizType()).doBiz(request);
    }

    /**
     * A new implementation is created on each call, so none keeps state between requests.
     */
    private IQueryCurAndFixed select(String subBizType) {
        QueryCurAndFixedBizType type = QueryCurAndFixedBizType.findCodeByName(subBizType);
        switch (type) {
            case CUR_TO_FIXED:
                return new QueryCurToFixedImpl();
            case FIXED_TO_CUR:
                return new QueryFixedToCurImpl();
            case CUR_TO_NOTICE:
                return new QueryCurToNotiiImpl();
            case NOTICE_TO_CUR:
                return new QueryNotiiToCurImpl();
            // NOTICE_DETAIL and any type not listed above both go to the notice-detail query. An
            // unlisted type is therefore queried as notice detail instead of raising an error.
            case NOTICE_DETAIL:
            default:
                return new QueryNotiiDetailImpl();
        }
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        // Lists, comma-separated, all five query transaction codes that this entry point covers.
        return "QDQCRSUB,QDQZQSUB,QTZCUCRSUB,QTZCUZQSUB,QTZMX";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("转存查询", "QueryCurAndFixedImpl_0", "ebg-aqap-banks-icbc-cmp", new Object[0]);
    }
}
