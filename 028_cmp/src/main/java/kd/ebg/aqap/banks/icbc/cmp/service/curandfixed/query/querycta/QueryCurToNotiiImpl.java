/*
 * Current-to-notice query. It only sets the transaction code QTZCUCRSUB and its description;
 * packing and parsing are inherited from the shared query base.
 */
package kd.ebg.aqap.banks.icbc.cmp.service.curandfixed.query.querycta;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbc.cmp.service.curandfixed.query.IcbcCafQueryImpl;

/**
 * 转存查询-活期转通知（QTZCUCRSUB）：按提交时的批次流水号查询，更新各笔状态
 */
public class QueryCurToNotiiImpl extends IcbcCafQueryImpl {

    private static final String TRANS_CODE = "QTZCUCRSUB";

    public QueryCurToNotiiImpl() {
        super(TRANS_CODE);
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("转存查询-活期转通知", "QueryCurToNotiiImpl_0", "ebg-aqap-banks-icbc-cmp", new Object[0]);
    }
}
