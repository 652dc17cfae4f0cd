/*
 * Request shared by buying, redeeming and the two result queries. The list of financing items is
 * null until the caller sets it.
 */
package kd.ebg.aqap.business.financing.bank;

import java.util.List;

import kd.ebg.aqap.common.framework.bank.info.BankRequest;
import kd.ebg.aqap.common.model.financing.FinancingInfo;

/**
 * 理财（购买、赎回及其结果查询）请求：请求头中的账户，及本次的理财业务
 */
public class BankFinancingRequest extends BankRequest {
    private List<FinancingInfo> infos;

    public List<FinancingInfo> getInfos() {
        return infos;
    }

    public void setInfos(List<FinancingInfo> infos) {
        this.infos = infos;
    }
}
