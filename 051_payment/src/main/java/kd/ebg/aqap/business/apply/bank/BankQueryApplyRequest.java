/*
 * Holds the inputs for looking up an earlier signing application: the group number and the serial
 * number from that application. Both are plain strings, stored without checks.
 */
package kd.ebg.aqap.business.apply.bank;

import kd.ebg.aqap.common.framework.bank.info.BankRequest;

/**
 * 账户签约结果查询请求：请求头中的账户，签约组及申请时的流水号
 */
public class BankQueryApplyRequest extends BankRequest {
    private String zuID;
    private String thirdVoucher;

    public String getZuID() {
        return zuID;
    }

    public void setZuID(String zuID) {
        this.zuID = zuID;
    }

    public String getThirdVoucher() {
        return thirdVoucher;
    }

    public void setThirdVoucher(String thirdVoucher) {
        this.thirdVoucher = thirdVoucher;
    }
}
