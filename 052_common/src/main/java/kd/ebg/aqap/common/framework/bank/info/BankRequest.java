/*
 * Base request that always starts with an empty header; subclasses add the business body.
 */
package kd.ebg.aqap.common.framework.bank.info;

import kd.ebg.aqap.common.model.BankAcnt;

/**
 * 银行原子服务的请求，余额、明细、付款、理财等请求的基类
 * 请求头保存银行账户、币别、业务流水号、客户及子业务类型
 */
public class BankRequest {
    /**
     * Created eagerly, so a new request has an empty header rather than null.
     */
    private BankHeader header = new BankHeader();

    public BankHeader getHeader() {
        return header;
    }

    public void setHeader(BankHeader header) {
        this.header = header;
    }

    /**
     * 请求头中的银行账户
     */
    public BankAcnt getAcnt() {
        // Null-safe: after setHeader(null) these shortcuts return null instead of throwing.
        return header == null ? null : header.getAcnt();
    }

    /**
     * 请求头中的银行币别
     */
    public String getBankCurrency() {
        return header == null ? null : header.getBankCurrency();
    }
}
