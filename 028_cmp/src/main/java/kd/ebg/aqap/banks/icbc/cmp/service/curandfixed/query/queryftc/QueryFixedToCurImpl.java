/*
 * Queries fixed-to-current transfer results through the shared IcbcCafQueryImpl base, which this
 * class configures only with the QDQZQSUB transaction code. Its own code adds just a localized
 * business description.
 */
package kd.ebg.aqap.banks.icbc.cmp.service.curandfixed.query.queryftc;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbc.cmp.service.curandfixed.query.IcbcCafQueryImpl;

/**
 * 转存查询-定期转活期（QDQZQSUB）：按提交时的批次流水号查询，更新各笔状态
 */
public class QueryFixedToCurImpl extends IcbcCafQueryImpl {

    private static final String TRANS_CODE = "QDQZQSUB";

    public QueryFixedToCurImpl() {
        super(TRANS_CODE);
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("转存查询-定期转活期", "QueryFixedToCurImpl_0", "ebg-aqap-banks-icbc-cmp", new Object[0]);
    }
}
