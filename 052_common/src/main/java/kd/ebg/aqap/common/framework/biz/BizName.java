package kd.ebg.aqap.common.framework.biz;

/**
 * 业务名
 */
public enum BizName {
    /**
     * 余额查询
     */
    BALANCE,
    /**
     * 交易明细查询
     */
    DETAIL;

    /**
     * 付款业务的子类型，名称即付款信息中的子业务类型（不区分大小写比较）
     */
    public enum Pay {
        /**
         * 资金调拨
         */
        PAY_FOR_CAPITAL_ALLOCATION
    }
}
