/*
 * Response to a financing product query, carrying the product details; the constructor and setter
 * keep the caller's list reference as is, so null stays null and later edits to that list show
 * through getDetails.
 */
package kd.ebg.aqap.business.financing.bank;

import java.util.List;

import kd.ebg.aqap.common.entity.biz.financing.query.FinancingProductDetail;
import kd.ebg.aqap.common.framework.bank.info.EBBankResponse;

/**
 * 理财产品信息查询应答
 */
public class EBBankQueryFinancingDetailResponse extends EBBankResponse {
    private List<FinancingProductDetail> details;

    public EBBankQueryFinancingDetailResponse(List<FinancingProductDetail> details) {
        this.details = details;
    }

    public List<FinancingProductDetail> getDetails() {
        return details;
    }

    public void setDetails(List<FinancingProductDetail> details) {
        this.details = details;
    }
}
