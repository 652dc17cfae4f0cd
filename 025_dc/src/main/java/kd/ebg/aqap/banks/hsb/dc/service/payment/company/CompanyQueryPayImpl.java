/*
 * Status query for external payments; it differs from HSBQueryPayImpl only in its description, so
 * the 200205 message and state mapping are shared.
 */
package kd.ebg.aqap.banks.hsb.dc.service.payment.company;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hsb.dc.service.payment.HSBQueryPayImpl;

/**
 * 对外支付结果查询（200205交易）：按付款时的请求流水号查询交易流水状态
 */
public class CompanyQueryPayImpl extends HSBQueryPayImpl {

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("对外支付结果查询(200205交易)", "CompanyQueryPayImpl_0", "ebg-aqap-banks-hsb-dc", new Object[0]);
    }
}
