/*
 * Holds the outcome of one exchange with the front-end machine and the bank. It extends the
 * framework response with flags for overall success, payment success, unknown state and
 * submission, plus the decoded bank message text. CommonParser fills it in, and callers read
 * isSuccess and getBankMsg.
 */
package kd.ebg.aqap.banks.cdb.ccip.common;

import kd.ebg.aqap.common.framework.bank.info.BankResponse;

/**
 * 前置机及银行响应结果
 *
 */
public class CDBBankResponse extends BankResponse {
    private boolean isSuccess = false;
    private boolean isPaySuccess = false;
    /**
     * Starts true, so a response reads as unknown until a caller clears this flag.
     */
    private boolean isUnkown = true;
    private boolean isSubmited = false;
    private String bankMsg;

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public String getBankMsg() {
        return bankMsg;
    }

    public void setBankMsg(String bankMsg) {
        this.bankMsg = bankMsg;
    }

    public boolean isUnkown() {
        return isUnkown;
    }

    public void setUnkown(boolean isUnkown) {
        this.isUnkown = isUnkown;
    }

    public boolean isPaySuccess() {
        return isPaySuccess;
    }

    public void setPaySuccess(boolean isPaySuccess) {
        this.isPaySuccess = isPaySuccess;
    }

    public boolean isSubmited() {
        return isSubmited;
    }

    public void setSubmited(boolean isSubmited) {
        this.isSubmited = isSubmited;
    }


}
