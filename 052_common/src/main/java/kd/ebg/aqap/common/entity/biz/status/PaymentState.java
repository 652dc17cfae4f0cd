package kd.ebg.aqap.common.entity.biz.status;

import kd.ebg.aqap.common.lang.MultiLang;

/**
 * 付款交易状态
 * id 保存在 PaymentInfo.status 中，英文名即枚举名，中文名取自 MultiLang.getStateString
 */
public enum PaymentState {
    /**
     * 尚未处理，还未打包
     */
    INITIAL(0),
    /**
     * 发送失败，需要重发
     */
    SEND_FAIL_TO_RESEND(1),
    /**
     * 已知的银行处理出错，需要重发
     */
    KNOWN_BANK_ERROR_TO_RESEND(2),
    /**
     * 人工控制重发
     */
    MANUAL_CTRL_RESEND(3),
    /**
     * 打包处理中
     */
    PACKAGED(4),
    /**
     * 正在提交银行
     */
    SUBMITTING(5),
    /**
     * 银行处理中
     */
    SUBMITED(6),
    /**
     * 交易未确认
     */
    UNKNOWN(7),
    /**
     * 交易成功
     */
    SUCCESS(8),
    /**
     * 交易失败
     */
    FAIL(9),
    /**
     * 程序出错
     */
    ERROR(10),
    /**
     * 明细业务编号重复
     */
    DETAIL_BIZ_NO_INVALIDATED(11);

    /**
     * Ids are stored in PaymentInfo.status, so existing states must keep their numbers. New states
     * need new ids.
     */
    private final int id;

    PaymentState(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * 英文名，即枚举名，例如 "SUCCESS"
     */
    public String getEnName() {
        // Constant names double as the English name and the MultiLang key, so renaming one changes
        // both.
        return name();
    }

    /**
     * 当前语言的状态说明，例如 SUCCESS 为“交易成功”
     */
    public String getCnName() {
        return MultiLang.getStateString(name());
    }
}
