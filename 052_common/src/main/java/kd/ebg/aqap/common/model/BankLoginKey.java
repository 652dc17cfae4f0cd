/*
 * Two mutable string fields with default identity equality, so instances are equal only when they
 * are the same object.
 */
package kd.ebg.aqap.common.model;

/**
 * 前置机的主键：客户 + 前置机编号
 */
public class BankLoginKey {
    private String customId;
    private String bankLoginId;

    public String getCustomId() {
        return customId;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    public String getBankLoginId() {
        return bankLoginId;
    }

    public void setBankLoginId(String bankLoginId) {
        this.bankLoginId = bankLoginId;
    }
}
