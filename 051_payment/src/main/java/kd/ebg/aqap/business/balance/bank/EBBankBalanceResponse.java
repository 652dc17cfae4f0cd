/*
 * Balance reply holding a list of per-account entries. The no-argument constructor leaves the list
 * null, which is why the paging loop checks for null before merging.
 */
package kd.ebg.aqap.business.balance.bank;

import java.util.List;

import kd.ebg.aqap.common.framework.bank.info.EBBankResponse;

/**
 * 余额查询应答
 */
public class EBBankBalanceResponse extends EBBankResponse {
    private List<BalanceInfo> balances;

    public EBBankBalanceResponse() {
    }

    public EBBankBalanceResponse(List<BalanceInfo> balances) {
        this.balances = balances;
    }

    public List<BalanceInfo> getBalances() {
        return balances;
    }

    public void setBalances(List<BalanceInfo> balances) {
        this.balances = balances;
    }
}
