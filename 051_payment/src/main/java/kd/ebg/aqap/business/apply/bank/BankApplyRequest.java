/*
 * Carries the inputs of one account signing or cancellation application on top of the common bank
 * request, which holds the account in its header. The accessors do no checking, so a null or blank
 * value is stored exactly as given.
 */
package kd.ebg.aqap.business.apply.bank;

import kd.ebg.aqap.common.framework.bank.info.BankRequest;

/**
 * 账户签约申请请求：请求头中的账户，签约组、申请类型（签约或解约）及业务参数
 */
public class BankApplyRequest extends BankRequest {
    /**
     * 签约组（集团）编号
     */
    private String zuID;
    /**
     * 申请类型，如 A 签约
     */
    private String applyType;
    /**
     * 签约的业务参数
     */
    private String bsnStr;

    public String getZuID() {
        return zuID;
    }

    public void setZuID(String zuID) {
        this.zuID = zuID;
    }

    public String getApplyType() {
        return applyType;
    }

    public void setApplyType(String applyType) {
        this.applyType = applyType;
    }

    public String getBsnStr() {
        return bsnStr;
    }

    public void setBsnStr(String bsnStr) {
        this.bsnStr = bsnStr;
    }
}
