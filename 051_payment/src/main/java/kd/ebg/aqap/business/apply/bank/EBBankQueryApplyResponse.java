/*
 * Plain holder for one signing-result reply, returned by the query template's parse and filled
 * through setters. It has only the implicit no-argument constructor, so any field that is not set
 * stays null.
 */
package kd.ebg.aqap.business.apply.bank;

import kd.ebg.aqap.common.framework.bank.info.EBBankResponse;

/**
 * 账户签约结果查询应答
 */
public class EBBankQueryApplyResponse extends EBBankResponse {
    /**
     * 申请流水号
     */
    private String thirdVoucher;
    /**
     * 账号
     */
    private String accNo;
    /**
     * 签约组编号
     */
    private String zuID;
    /**
     * 签约状态（银行代码）
     */
    private String status;
    /**
     * 签约状态说明
     */
    private String desc;
    /**
     * 签约的业务参数
     */
    private String bsnStr;

    public String getThirdVoucher() {
        return thirdVoucher;
    }

    public void setThirdVoucher(String thirdVoucher) {
        this.thirdVoucher = thirdVoucher;
    }

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public String getZuID() {
        return zuID;
    }

    public void setZuID(String zuID) {
        this.zuID = zuID;
    }

    /**
     * The status stays the bank's own code string and is not mapped to a shared status set here,
     * so its meaning depends on the bank; desc carries the bank's wording beside it.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getBsnStr() {
        return bsnStr;
    }

    public void setBsnStr(String bsnStr) {
        this.bsnStr = bsnStr;
    }
}
