/*
 * Wraps the serial number returned for an accepted signing application. The only constructor takes
 * it, so every instance starts with a voucher value, which may be null.
 */
package kd.ebg.aqap.business.apply.bank;

import kd.ebg.aqap.common.framework.bank.info.EBBankResponse;

/**
 * 账户签约申请应答：银行受理的申请流水号，供签约结果查询
 */
public class EBBankApplyResponse extends EBBankResponse {
    private String thirdVoucher;

    public EBBankApplyResponse(String thirdVoucher) {
        this.thirdVoucher = thirdVoucher;
    }

    public String getThirdVoucher() {
        return thirdVoucher;
    }

    public void setThirdVoucher(String thirdVoucher) {
        this.thirdVoucher = thirdVoucher;
    }
}
