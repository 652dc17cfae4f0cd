package kd.ebg.aqap.banks.ccqtgb.dc.services.helper;

/**
 * 银行返回码常量
 */
public class BankCode {

    /**
     * 成功返回码，与响应体中每条记录的 ReturnCode 比较（与响应头 IBSReturnCode 的取值相同）
     */
    public static final String SUCCESS_CODE = "000000";

    private BankCode() {
    }
}
