package kd.ebg.aqap.common.entity.biz.status;

import kd.ebg.aqap.common.lang.MultiLang;

/**
 * 理财（购买、赎回）交易状态
 * id 与付款状态（PaymentState）同名状态的 id 相同，中文名取自 MultiLang.getStateString
 */
public enum FinancingState {
    /**
     * 银行处理中
     */
    SUBMITED(6),
    /**
     * 交易成功
     */
    SUCCESS(8);

    /**
     * Ids 6 and 8 match PaymentState SUBMITED and SUCCESS. There is no 7 in this enum.
     */
    private final int id;

    FinancingState(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * 英文名，即枚举名，例如 "SUCCESS"
     */
    public String getEnName() {
        return name();
    }

    /**
     * 当前语言的状态说明，例如 SUCCESS 为“交易成功”
     */
    public String getCnName() {
        // Renaming a constant changes both getEnName and the key looked up here.
        return MultiLang.getStateString(name());
    }
}
