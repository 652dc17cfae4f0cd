/*
 * Flat request with no separate body object: account, group ID, voucher, apply type and business
 * string all sit directly on the request beside the inherited header. All five are plain strings
 * with no validation. When the voucher is left null, the apply type and business string are the
 * values the class comment ties to submitting an application first.
 */
package kd.ebg.aqap.common.entity.biz.apply;

import kd.ebg.aqap.common.entity.EBRequest;

/**
 * 申请结果查询请求：账号、企业组ID和申请的凭证号；没有凭证号时先按申请类型（如 A 签约）和业务参数提交申请
 */
public class QueryApplyRequest extends EBRequest {
    private String accNo;
    private String zuID;
    private String thirdVoucher;
    private String applyType;
    /**
     * Free-form business parameter string; its format is not fixed or checked here.
     */
    private String bsnStr;

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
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
