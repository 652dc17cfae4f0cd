/*
 * Response holding the financing records whose state a purchase, redemption or result query
 * updated; the setter and getter pass the list through without copying it.
 */
package kd.ebg.aqap.business.financing.bank;

import java.util.List;

import kd.ebg.aqap.common.framework.bank.info.EBBankResponse;
import kd.ebg.aqap.common.model.financing.FinancingInfo;

/**
 * 理财（购买、赎回及其结果查询）应答：已更新状态的理财业务
 */
public class EBBankFinancingResponse extends EBBankResponse {
    private List<FinancingInfo> infos;

    public List<FinancingInfo> getInfos() {
        return infos;
    }

    public void setInfos(List<FinancingInfo> infos) {
        this.infos = infos;
    }
}
