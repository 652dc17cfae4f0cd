/*
 * Mutable description of one financing product as a bank version reports it: bank version and
 * front-end machine, code, name, currency, publish window, price, amount limits and risk level.
 * Every value is a plain string, so dates, amounts and levels carry no type, format or range check
 * here. Attributes a bank has beyond these common fields go in the bank field list as key, value
 * and description triples.
 */
package kd.ebg.aqap.common.entity.biz.financing.query;

import java.util.List;

/**
 * 理财产品信息
 */
public class FinancingProductDetail {
    /**
     * 银行版本
     */
    private String bankVersionID;
    /**
     * 前置机
     */
    private String bankLoginID;
    /**
     * 产品编号
     */
    private String productCode;
    /**
     * 产品名称
     */
    private String productName;
    /**
     * 币种
     */
    private String currency;
    /**
     * 发行开始日期
     */
    private String publishStartDate;
    /**
     * 发行结束日期
     */
    private String publishEndDate;
    /**
     * 购买价格（净值）
     */
    private String buyPrice;
    /**
     * 最高金额
     */
    private String redeemMax;
    /**
     * 起点金额
     */
    private String redeemMin;
    /**
     * 风险等级
     */
    private String riskLev;
    /**
     * 银行特有的其他字段
     */
    private List<FinancingBankField> bankFields;

    /**
     * Bank version and front-end machine IDs are stored as given, unvalidated.
     */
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

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Publish dates are plain strings; no format or start-before-end order is enforced.
     */
    public String getPublishStartDate() {
        return publishStartDate;
    }

    public void setPublishStartDate(String publishStartDate) {
        this.publishStartDate = publishStartDate;
    }

    public String getPublishEndDate() {
        return publishEndDate;
    }

    public void setPublishEndDate(String publishEndDate) {
        this.publishEndDate = publishEndDate;
    }

    /**
     * Price and amounts are strings, so numeric parsing, scale and rounding are left to whoever
     * reads them.
     */
    public String getBuyPrice() {
        return buyPrice;
    }

    public void setBuyPrice(String buyPrice) {
        this.buyPrice = buyPrice;
    }

    public String getRedeemMax() {
        return redeemMax;
    }

    public void setRedeemMax(String redeemMax) {
        this.redeemMax = redeemMax;
    }

    /**
     * Nothing here keeps the starting amount at or below the maximum.
     */
    public String getRedeemMin() {
        return redeemMin;
    }

    public void setRedeemMin(String redeemMin) {
        this.redeemMin = redeemMin;
    }

    public String getRiskLev() {
        return riskLev;
    }

    public void setRiskLev(String riskLev) {
        this.riskLev = riskLev;
    }

    /**
     * Returns the stored list itself, so changes the caller makes to it also change this product.
     */
    public List<FinancingBankField> getBankFields() {
        return bankFields;
    }

    /**
     * Stores the given list reference; null is stored as is.
     */
    public void setBankFields(List<FinancingBankField> bankFields) {
        this.bankFields = bankFields;
    }
}
