/*
 * Mutable holder for five values: a bank login id, a custom id, an insert time, a bank version id
 * and a bank name. Each value has a plain getter and setter with no checks, so any of them may
 * stay null.
 */
package kd.ebg.aqap.common.model;

import java.time.LocalDateTime;

public class ProxyBankLogin {

    private String bankLoginId;

    private String customId;

    /**
     * LocalDateTime carries no zone or offset, so the code that fills this field and the code that
     * reads it must agree on which clock the time came from.
     */
    private LocalDateTime insertTime;

    private String bankVersionId;

    private String bankName;

    public String getBankLoginId() {
        return bankLoginId;
    }

    public void setBankLoginId(String bankLoginId) {
        this.bankLoginId = bankLoginId;
    }

    public String getCustomId() {
        return customId;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    public LocalDateTime getInsertTime() {
        return insertTime;
    }

    public void setInsertTime(LocalDateTime insertTime) {
        this.insertTime = insertTime;
    }

    public String getBankVersionId() {
        return bankVersionId;
    }

    public void setBankVersionId(String bankVersionId) {
        this.bankVersionId = bankVersionId;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }
}
