package kd.ebg.aqap.banks.cmb.dc.service.payment.company;

import kd.ebg.aqap.common.framework.properties.BankAcntPropertyConfig;

/**
 * 对公支付的账户级判断。付款账号的账户类别（BankBusinessConfig 的 bank_accType）为 "实体现金池" 时，
 * 支付走集团直接支付 N02041，否则走直接支付 N02031；CompanyPayImpl 与 CompanyQueryPayImpl 用同一判断，业务类型一致。
 */
public final class ConfigHelper {

    /**
     * 实体现金池账户类别的值
     */
    public static final String CASH_POOL = "cashpool";

    /**
     * ConfigHelper holds no state, so one shared instance serves all callers.
     */
    private static final ConfigHelper INSTANCE = new ConfigHelper();

    private ConfigHelper() {
    }

    public static ConfigHelper instance() {
        return INSTANCE;
    }

    /**
     * 账号是否按集团直接支付（N02041）付款
     *
     * @param accNo 付款账号
     * @return 账户类别为实体现金池时为 true
     */
    public boolean isDirectGroupPayAcnt(String accNo) {
        return isCashPoolAcnt(accNo);
    }

    /**
     * 账号是否为现金池账户：余额、明细走现金池的查询（CashPool*Impl），其他账户走普通查询
     *
     * @param accNo 账号
     * @return 账户类别为实体现金池时为 true
     */
    public boolean isCashPoolAcnt(String accNo) {
        // The comparison ignores case. An account with no configured type is not a cash-pool
        // account.
        return CASH_POOL.equalsIgnoreCase(BankAcntPropertyConfig.getAccType(accNo));
    }
}
