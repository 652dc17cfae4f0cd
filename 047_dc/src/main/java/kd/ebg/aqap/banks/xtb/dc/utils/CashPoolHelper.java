/*
 * Decides from an account-level property whether an account is a collection account.
 */
package kd.ebg.aqap.banks.xtb.dc.utils;

import kd.ebg.aqap.common.framework.properties.BankAcntPropertyConfig;

/**
 * 归集（现金池）账户的判断
 */
public class CashPoolHelper {

    /**
     * 账户类别：归集账户
     */
    public static final String CASH_POOL = "cash_pool";

    private CashPoolHelper() {
    }

    /**
     * 账号的账户类别（账户级参数）是否为归集账户；归集账户的余额、明细走归集交易（220203、200103）
     */
    public static boolean isCashPoolAcnt(String accNo) {
        // The comparison ignores case, and a null account type gives false.
        return CASH_POOL.equalsIgnoreCase(BankAcntPropertyConfig.getAccType(accNo));
    }
}
