/*
 * Single corporate payment on the ABC_DC line, one payment per batch: it only supplies the
 * inherited pay flow with its business code, a localized description and a batch size of 1.
 */
package kd.ebg.aqap.banks.abc.dc.service.payment.company;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.abc.dc.service.payment.AbstractABCPayImpl;

/**
 * 农行标准模式单笔付款（对公，支持跨行及向对私转账），一次一笔。
 */
public class CompanyPayImpl extends AbstractABCPayImpl {

    @Override
    public String getBizCode() {
        return "CFRT02";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("单笔对公付款", "CompanyPayImpl_0", PROJECT, new Object[0]);
    }

    @Override
    public int getBatchSize() {
        return 1;
    }
}
