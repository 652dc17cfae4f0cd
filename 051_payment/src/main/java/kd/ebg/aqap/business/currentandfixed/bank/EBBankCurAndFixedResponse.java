/*
 * Returns the transfer items after parse has set their states. The list is null until setDetails
 * is called, because no constructor fills it.
 */
package kd.ebg.aqap.business.currentandfixed.bank;

import java.util.List;

import kd.ebg.aqap.common.framework.bank.info.EBBankResponse;
import kd.ebg.aqap.common.model.CurAndFixedInfo;

/**
 * 活定互转（及其结果查询）应答：已更新状态的活定互转业务
 */
public class EBBankCurAndFixedResponse extends EBBankResponse {
    private List<CurAndFixedInfo> details;

    public List<CurAndFixedInfo> getDetails() {
        return details;
    }

    public void setDetails(List<CurAndFixedInfo> details) {
        this.details = details;
    }
}
