/*
 * Holds only the key object and the bank version id, both null until set. setKey stores the
 * caller's BankLoginKey by reference and does not copy it.
 */
package kd.ebg.aqap.common.model;

/**
 * 前置机：客户在某银行版本下的一台前置机（平台的前置机表 aqap_bank_login）
 */
public class BankLogin {
    private BankLoginKey key;
    private String bankVersionId;

    public BankLoginKey getKey() {
        return key;
    }

    public void setKey(BankLoginKey key) {
        this.key = key;
    }

    public String getBankVersionId() {
        return bankVersionId;
    }

    public void setBankVersionId(String bankVersionId) {
        this.bankVersionId = bankVersionId;
    }
}
