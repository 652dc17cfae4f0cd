/*
 * Input for product queries. It carries its own bank version and login ids as plain strings next
 * to the inherited header, plus an optional product code.
 */
package kd.ebg.aqap.business.financing.bank;

import kd.ebg.aqap.common.framework.bank.info.BankRequest;

/**
 * 理财产品信息查询请求：银行版本、前置机，产品编号为空时查询全部产品
 */
public class BankQueryFinancingDetailRequest extends BankRequest {
    private String bankVersionID;
    private String bankLoginID;
    private String productCode;

    public String getBankVersionID() {
        return bankVersionID;
    }

    public void setBankVersionID(String bankVersionID) {
        this.bankVersionID = bankVersionID;
    }

    public String getBankLoginID() {
        return bankLoginID;
    }

    public void setBankLoginID(String bankLoginID) {
        this.bankLoginID = bankLoginID;
    }

    public String getProductCode() {
        return productCode;
    }

    /**
     * The code is stored as given. Nothing here interprets a null or blank code.
     */
    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }
}
