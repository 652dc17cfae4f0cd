/*
 * Keeps CompanyQueryPayImpl's 8804 request and reply handling unchanged and gives foreign-currency
 * payments their own description.
 */
package kd.ebg.aqap.banks.spdb.dc.services.payment.foreign;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.spdb.dc.services.payment.company.CompanyQueryPayImpl;

/**
 * 外币付款的结果查询：与对公单笔支付相同，按电子凭证号查询（8804）
 */
public class QueryPayImpl extends CompanyQueryPayImpl {

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("外币付款结果查询", "QueryPayImpl_33", "ebg-aqap-banks-spdb-dc", new Object[0]);
    }
}
