/*
 * Mutable holder of the per-request values a bank service needs: account, bank currency, business
 * sequence, customer and sub-business type. BankRequest creates one eagerly and reads the account
 * and currency through shortcut getters.
 */
package kd.ebg.aqap.common.framework.bank.info;

import kd.ebg.aqap.common.model.BankAcnt;

/**
 * 银行请求头：本次请求的银行账户、币别、业务流水号、客户及子业务类型
 */
public class BankHeader {
    private BankAcnt acnt;
    private String bankCurrency;
    private String bizSeqID;
    private String customerID;
    private String subBizType;

    /**
     * 本次请求的银行账户，逐个账户查询时由服务替换
     */
    public BankAcnt getAcnt() {
        return acnt;
    }

    /**
     * Replacing the account changes what BankRequest.getAcnt returns, since that getter reads
     * through this header.
     */
    public void setAcnt(BankAcnt acnt) {
        this.acnt = acnt;
    }

    /**
     * 银行币别
     */
    public String getBankCurrency() {
        return bankCurrency;
    }

    public void setBankCurrency(String bankCurrency) {
        this.bankCurrency = bankCurrency;
    }

    /**
     * 平台业务流水号
     */
    public String getBizSeqID() {
        return bizSeqID;
    }

    public void setBizSeqID(String bizSeqID) {
        this.bizSeqID = bizSeqID;
    }

    /**
     * 客户（租户）ID
     */
    public String getCustomerID() {
        return customerID;
    }

    public void setCustomerID(String customerID) {
        this.customerID = customerID;
    }

    /**
     * 子业务类型
     */
    public String getSubBizType() {
        return subBizType;
    }

    public void setSubBizType(String subBizType) {
        this.subBizType = subBizType;
    }
}
