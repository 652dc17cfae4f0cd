/*
 * Holds the balances BalanceBizService gathered across all batches, in the order the batches were
 * queried.
 */
package kd.ebg.aqap.mservice.biz;

import java.util.List;

import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.EBResponse;

/**
 * 余额查询结果
 */
public class BalanceResponse extends EBResponse {
    private List<BalanceInfo> body;

    public List<BalanceInfo> getBody() {
        return body;
    }

    public void setBody(List<BalanceInfo> body) {
        this.body = body;
    }
}
