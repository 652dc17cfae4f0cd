/*
 * Reuses IndividualPayImpl as it is, changing only the batch size to one, the description and the
 * query class.
 */
package kd.ebg.aqap.banks.cmb.dc.service.payment.individual;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;

/**
 * 付款类 单笔代发（工资除外）：与 IndividualPayImpl 同一报文（AgentRequest，N03020），每批一笔。
 */
public class SingleIndividualPayImpl extends IndividualPayImpl {

    @Override
    public int getBatchSize() {
        // With one payment per request, TOTAL is always "1", and SUM equals that payment's amount.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // Results of these payments are claimed and queried by SingleIndividualQueryPayImpl.
        return SingleIndividualQueryPayImpl.class;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("单笔代发（工资除外）;交易码是AgentRequest,N03020", "SingleIndividualPayImpl_0", "ebg-aqap-banks-cmb-dc", new Object[0]);
    }
}
