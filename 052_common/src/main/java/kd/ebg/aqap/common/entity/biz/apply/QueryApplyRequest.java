package kd.ebg.aqap.common.entity.biz.apply;

import kd.ebg.aqap.common.entity.EBRequest;

/**
 * 申请结果查询请求：企业组ID和申请的凭证号
 */
public class QueryApplyRequest extends EBRequest {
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
