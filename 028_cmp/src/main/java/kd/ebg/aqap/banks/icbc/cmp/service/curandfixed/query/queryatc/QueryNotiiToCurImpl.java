/*
 * Notice-to-current query. It only sets the transaction code QTZCUZQSUB and its description;
 * packing and parsing are inherited from the shared query base.
 */
package kd.ebg.aqap.banks.icbc.cmp.service.curandfixed.query.queryatc;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbc.cmp.service.curandfixed.query.IcbcCafQueryImpl;

/**
 * 转存查询-通知转活期（QTZCUZQSUB）：按提交时的批次流水号查询，更新各笔状态
 */
public class QueryNotiiToCurImpl extends IcbcCafQueryImpl {

    private static final String TRANS_CODE = "QTZCUZQSUB";

    public QueryNotiiToCurImpl() {
        super(TRANS_CODE);
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("转存查询-通知转活期", "QueryNotiiToCurImpl_0", "ebg-aqap-banks-icbc-cmp", new Object[0]);
    }
}
