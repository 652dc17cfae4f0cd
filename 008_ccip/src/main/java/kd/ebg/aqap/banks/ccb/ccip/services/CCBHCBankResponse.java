/*
 * Carries the parsed reply state that the bank services branch on. It holds the base response code
 * and message, the unwrapped bank message, and four independent flags with no logic tying them
 * together.
 */
package kd.ebg.aqap.banks.ccb.ccip.services;

import kd.ebg.aqap.common.framework.bank.info.BankResponse;

/**
 * 建行应答的解析结果：应答码与信息（BankResponse）之外，记录前置机信封解出的银行报文（bankMsg）
 * 以及交易是否成功、付款是否完成、是否处理中、结果是否未知。
 */
public class CCBHCBankResponse extends BankResponse {

    /**
     * 银行报文，或银行的应答描述
     */
    private String bankMsg;

    /**
     * 前置机或银行是否受理成功
     */
    private boolean success;

    /**
     * 付款是否已完成
     */
    private boolean paySuccess;

    /**
     * 是否银行处理中
     */
    private boolean submited;

    /**
     * 结果是否未知
     */
    private boolean unkown;

    public String getBankMsg() {
        return bankMsg;
    }

    public void setBankMsg(String bankMsg) {
        this.bankMsg = bankMsg;
    }

    /**
     * The balance parsers check this flag twice, first on the front-end envelope and then on the
     * unwrapped bank reply. When it is false they throw with the code and message.
     */
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isPaySuccess() {
        return paySuccess;
    }

    public void setPaySuccess(boolean paySuccess) {
        this.paySuccess = paySuccess;
    }

    public boolean isSubmited() {
        return submited;
    }

    public void setSubmited(boolean submited) {
        this.submited = submited;
    }

    public boolean isUnkown() {
        return unkown;
    }

    public void setUnkown(boolean unkown) {
        this.unkown = unkown;
    }
}
